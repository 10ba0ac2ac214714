/*
 * Plain data for one alert row: four text fields and a Date. The id constructor argument is not
 * stored.
 */
package app.ui.model;

import java.util.Date;

public class Alert {
    public String title;
    public String details;
    public String sender;
    public String severity;
    public Date time;

    public Alert(Integer id, String title, String details, String severity, String sender, Date time) {
        this.title = title;
        this.details = details;
        this.severity = severity;
        this.sender = sender;
        this.time = time;
    }
}
