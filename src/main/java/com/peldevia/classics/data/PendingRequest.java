/*
 * Holds one queued server request: the student, the request type, the payload text and request id,
 * and how many attempts have been made.
 */
package com.peldevia.classics.data;

/**
 * CLass to store pending requests
 * 
 */
public class PendingRequest {
	public int id;
	public int student_id;
	public int type;
	public String data;
	public int attempt;
	public String reqid;
	
	
	public PendingRequest() {
		
	}
	
	/**
	 * Fills in every field except id, which stays 0 until set separately.
	 */
	public PendingRequest(int _student_id, int _type, String _reqid, String _data, int _attempt) {
		student_id = _student_id;
		type = _type;
		data = _data;
		reqid = _reqid;
		attempt = _attempt;
	}
}
