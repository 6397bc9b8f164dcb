/*
 * Holds one reading as strings: name, result, date, analysis and pulse, all read through getters.
 */
package com.dravotro.android.sallyrpm.models;

/**
 * One reading as the results list shows it. A reading without a pulse has an empty one.
 */
public class TestResult {
    private String name;
    private String result;
    private String date;
    private String analysis;
    private String pulse;

    public TestResult(String name, String result, String date, String analysis) {
        // Readings made without a pulse get "" rather than null, so the list can show getPulse
        // directly.
        this(name, result, date, analysis, "");
    }

    public TestResult(String name, String result, String date, String analysis, String pulse) {
        this.name = name;
        this.result = result;
        this.date = date;
        this.analysis = analysis;
        this.pulse = pulse;
    }

    public String getName() {
        return name;
    }

    public String getResult() {
        return result;
    }

    public String getDate() {
        return date;
    }

    public String getAnalysis() {
        return analysis;
    }

    public String getPulse() {
        return pulse;
    }
}
