/*
 * Server reply to a save request: an error message and the saved record as a HistorySportsData.
 */
package com.lanratec.smartsports.data.history;

public class SaveDataReturnFromServer {
    public String errorMessage;

    public HistorySportsData sportsdata;

    @Override
    public String toString() {
        return "SaveDataReturnFromServer{" +
                "errorMessage='" + errorMessage + '\'' +
                ", sportsdata=" + sportsdata +
                '}';
    }
}
