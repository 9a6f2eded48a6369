package com.bribelor.ceyloncalendar.pojo;

/**
 * One holiday of the data year: its place in the year's list, its name index (holiday_xx arrays),
 * its English name, its date as "yyyy-MM-dd" and its type (Config.HOLIDAY_*).
 */
public class Holiday {

    private int id;
    private int holidayId;
    private String holidayName;
    private String holidayDate;
    private String holidayType;

    public void setid(int id) {
        this.id = id;
    }

    public int getHolidayId() {
        return holidayId;
    }

    public void setHolidayId(int holidayId) {
        this.holidayId = holidayId;
    }

    public void setHolidayName(String holidayName) {
        this.holidayName = holidayName;
    }

    public String getHolidayDate() {
        return holidayDate;
    }

    public void setHolidayDate(String holidayDate) {
        this.holidayDate = holidayDate;
    }

    public String getHolidayType() {
        return holidayType;
    }

    public void setHolidayType(String holidayType) {
        this.holidayType = holidayType;
    }
}
