package com.peldevia.classics.data;

public class Book {
    public int bookid;
    public String title;
    public int level;
    public String level_id;
    public String cover_image;
    public String allActivityIds;
    public String completeActivities;
    public int totalActivities;
    public int totalCompleted;
    public int student_id;
    public long downloadDate;
    public int no_of_word;
    public int downloadStatus;
    public int version;

    public Book(){
    }

    /**
     * Six int parameters run back to back from downloadStatus to version, so a swapped argument
     * still compiles; match the order here, not the field order. student_id is never set here and
     * stays 0.
     */
    public Book(int bookid, String title, String allActivityIds, String completeActivities,
                String cover_image, String level_id, long downloadDate, int downloadStatus, int no_of_word,
                int totalActivities, int totalCompleted, int level, int version){
        this.downloadDate = downloadDate;
        this.downloadStatus = downloadStatus;
        this.allActivityIds = allActivityIds;
        this.completeActivities = completeActivities;
        this.cover_image = cover_image;

        this.bookid = bookid;
        this.level_id = level_id;
        this.no_of_word = no_of_word;
        this.title = title;
        this.totalActivities = totalActivities;
        this.totalCompleted = totalCompleted;
        this.level = level;
        this.version = version;
    }
}
