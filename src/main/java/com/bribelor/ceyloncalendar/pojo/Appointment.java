package com.bribelor.ceyloncalendar.pojo;

/**
 * One event of the device's calendar; start and end are epoch milliseconds as text.
 */
public class Appointment {

    private int id;
    private String title;
    private String startDate;
    private String endDate;

    public void appointment(int id, String title, String dtstart, String dtend) {
        this.id = id;
        this.title = title;
        this.startDate = dtstart;
        this.endDate = dtend;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
