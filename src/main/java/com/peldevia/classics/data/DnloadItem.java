/*
 * Plain holder for one download job: its id, source url, save path, unzip path, type, status and
 * dnloadRef. The six-argument constructor fills every field except dnloadRef.
 */
package com.peldevia.classics.data;

public class DnloadItem {
	
	public String id;
	public int downloadstatus;
	public String url;
	public String savetoPath;
	public String type;
	public String unzipPath;
	public long dnloadRef;
	
	public DnloadItem() {
		
	}
	
	public DnloadItem(String id,int downloadstatus,String url,String savetoPath,String type,String unzipPath) 
	{
		this.id = id;
		this.downloadstatus = downloadstatus;
		this.url = url;
		this.savetoPath = savetoPath;
		this.type = type;
		this.unzipPath = unzipPath;
	}
	
}
