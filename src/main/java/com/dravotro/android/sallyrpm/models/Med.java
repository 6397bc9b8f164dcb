package com.dravotro.android.sallyrpm.models;

/**
 * One medication: name, pills per dose and instructions; from the drug list also the dose times,
 * the week days and the drug's JSON as stored.
 */
public class Med {
    private String name;
    private int numberOfPills;
    private String instruction;
    private boolean morning, noon, afternoon, night;
    private boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
    private String json;

    /**
     * A dose in one slot of the weekly schedule.
     */
    public Med(String name, int numberOfPills, String instruction) {
        this.name = name;
        this.numberOfPills = numberOfPills;
        this.instruction = instruction;
    }

    /**
     * A drug of the drug list, with its times, days and stored JSON.
     */
    public Med(String name, int numberOfPills, boolean morning, boolean noon, boolean afternoon, boolean night,
               boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday,
               boolean saturday, boolean sunday, String instruction, String json) {
        this(name, numberOfPills, instruction);
        this.morning = morning;
        this.noon = noon;
        this.afternoon = afternoon;
        this.night = night;
        this.monday = monday;
        this.tuesday = tuesday;
        this.wednesday = wednesday;
        this.thursday = thursday;
        this.friday = friday;
        this.saturday = saturday;
        this.sunday = sunday;
        this.json = json;
    }

    public String getName() {
        return name;
    }

    public int getNumberOfPills() {
        return numberOfPills;
    }

    public String getInstruction() {
        return instruction;
    }

    public boolean isMorning() {
        return morning;
    }

    public boolean isNoon() {
        return noon;
    }

    public boolean isAfternoon() {
        return afternoon;
    }

    public boolean isNight() {
        return night;
    }

    public boolean isMonday() {
        return monday;
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public boolean isThursday() {
        return thursday;
    }

    public boolean isFriday() {
        return friday;
    }

    public boolean isSaturday() {
        return saturday;
    }

    public boolean isSunday() {
        return sunday;
    }
}
