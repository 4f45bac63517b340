/*
 * Host stand-in (SDK): a date range editor over a start and an end field (named in the metadata).
 */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setFieldKeys(String start, String end) {
        this.startDateFieldKey = start;
        this.endDateFieldKey = end;
    }
}
