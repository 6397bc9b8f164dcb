/*
 * Holds the server addresses the app uses, each built by appending a path to one of three base
 * URLs. Each base can be replaced through a JVM system property read once when the class loads.
 */
package com.dravotro.android.sallyrpm.utils;

public class API {
    public static String URL_ASSETS = System.getProperty("sally.assets", "https://assets.health-portal.example/");
    public static String URL_HOSPITAL_PICS = URL_ASSETS + "images/hospitals/";
    public static String URL_PROFILE_PICS = URL_ASSETS + "images/patients/";
    public static String URL_CDC_COVID = System.getProperty("sally.covid", "https://health-portal.example/covid.php");

    /**
     * The endpoints below are concatenated once during static initialization, so reassigning
     * URL_BASE later leaves them unchanged. The base must end in a slash for the appended paths to
     * form valid URLs.
     */
    public static String URL_BASE = System.getProperty("sally.api", "https://api.health-portal.example/patients/");
    public static String URL_LOGIN = URL_BASE + "login";
    public static String URL_FORGOT = URL_BASE + "forgot";
    public static String URL_MEDICATIONS = URL_BASE + "medications";
    public static String URL_DEVICES = URL_BASE + "devices";
    public static String URL_SUPPORT = URL_BASE + "support";
    public static String URL_PROFILE = URL_BASE + "profile";
    public static String URL_CALENDAR = URL_BASE + "calendar";

}
