/*
 * A plain data holder for one activity; its fields are package-private, so only code in this
 * package reads or sets them.
 */
package com.peldevia.classics.data;

public class Activity {
    int id;
    int student_id;
    String level_id;
    int disp_order;
    String revisionName;
    String revisionTypeId;
    String title;
    String score;
    String revisionActivityId;
    int downloadStatus;

    int status;
    
    int version;

    public Activity(){
    }

    /**
     * The student_id and score fields have no parameter here, so they stay 0 and null. Four int
     * parameters are split around the strings, so match this order rather than the field order.
     */
    public Activity(int id,int downloadStatus, String levelId, int disp_order, String revisionName,
                    String revisionTypeId, String title, String revisionActivityId,int status,
                    int version){
        this.id = id;
        this.downloadStatus = downloadStatus;

        this.level_id = levelId;
        this.disp_order = disp_order;
        this.revisionName = revisionName;
        this.revisionTypeId = revisionTypeId;
        this.title = title;
        this.revisionActivityId = revisionActivityId;
        this.status = status;
        this.version = version;
    }
}
