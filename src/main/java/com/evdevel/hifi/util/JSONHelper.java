package com.evdevel.hifi.util;

import org.json.JSONObject;

/**
 * Status is read with get("status").toString(), so a JSON boolean true and the string "true" both
 * match.
 */
public class JSONHelper {

    /**
     * The conversion methods return these same strings, so callers can compare results against
     * them.
     */
    public static String FALSE = "false";
    public static String TRUE = "true";
    public static String NO_CONTACTS = "NOCONTACTS";

    /**
     * Returns null when result is null, is not JSON, has no "status", or has a status other than
     * true/false.
     */
    public static String convertJSONToString(String result) {
        String line = null;
        String status;
        try {
            //Condition to ensure that result is not null
            if (result != null) {
                //Gets the status value from JSON obj
                status = new JSONObject(result).get("status").toString();

                //Checks if status returned false or true.
                if (status.equals(FALSE)) {
                    //Returns false if return response is false
                    line = FALSE;
                } else if (status.equals(TRUE)) {
                    //Returns True if return response is true
                    line = TRUE;
                }
            }
        } catch (Exception ignored) {
        }

        return line;
    }

    /**
     * Every failure returns false, so it cannot be told apart from an explicit false status.
     */
    public static boolean convertJSONToBoolean(String result) {
        String status;
        boolean value = false;

        try {
            //Condition to ensure that result is not null
            if (result != null) {
                //Gets the status value from JSON obj
                status = new JSONObject(result).get("status").toString();

                //Checks if status returned false or true.
                if (status.equals(FALSE)) {
                    //Returns false if return response is false
                    value = false;
                } else if (status.equals(TRUE)) {
                    //Returns True if return response is true
                    value = true;
                }
            }
        } catch (Exception ignored) {
        }

        return value;
    }

    public static String convertDealsJSONToString(String result) {
        String line = null;
        String status;
        try {
            //Condition to ensure that result is not null
            if (result != null) {
                //Gets the status value from JSON obj
                status = new JSONObject(result).get("status").toString();

                //Checks if status returned false or true.
                if (status.equals(FALSE)) {
                    //Returns false if return response is false
                    line = FALSE;
                } else if (status.equals(TRUE)) {
                    //Returns True if return response is true
                    line = TRUE;
                }
            }
        } catch (Exception ignored) {
        }

        return line;
    }

    /**
     * Defaults to FALSE rather than null. The raw "NOCONTACTS" body is checked before JSON parsing
     * because it is not a JSON object.
     */
    public static String convertContactJSONToString(String result) {
        String line;
        String status;
        line = FALSE;

        if (result != null) {
            if (result.equals(NO_CONTACTS)) {
                line = NO_CONTACTS;
            } else {
                try {
                    //Gets the status value from JSON obj
                    status = new JSONObject(result).get("status").toString();

                    //Checks if status returned false or true.
                    if (status.equals(FALSE)) {
                        //Returns false if return response is false
                        line = FALSE;
                    } else if (status.equals(TRUE)) {
                        //Returns True if return response is true
                        line = TRUE;
                    }

                } catch (Exception ignored) {
                }
            }
        }

        return line;
    }

    /**
     * @param result is the message to convert and read.
     * @return True or false.
     */
    public static boolean convertBlockedJSONToBoolean(String result) {
        String status;
        String message;
        boolean value = false;

        try {
            //Condition to ensure that result is not null
            if (result != null) {
                // A missing "message" key makes get throw, which returns false even when status is
                // true.
                JSONObject JMainObject = new JSONObject(result);

                //Gets the status value from JSON obj
                status = JMainObject.get("status").toString();
                message = JMainObject.get("message").toString();

                //Checks if status returned false or true.
                if (status.equals(FALSE)) {
                    //Returns false if return response is false
                    value = false;
                } else if (status.equals(TRUE)) {
                    // True only for this exact message text together with a true status.
                    if(message.equals("User unblocked")){
                        //Returns True if message is User unblocked
                        value = true;
                    } else {
                        //Returns False if message is not User unblocked
                        value = false;
                    }

                }
            }
        } catch (Exception ignored) {
        }

        return value;
    }
}
