/*
 * Checked exception that keeps its error text in its own field; the no-argument constructor sets
 * only that field, leaving getMessage null.
 */
package acti.com.genview;

public class UnsupportedListException extends Exception {
    private static final long serialVersionUID = 1L;
    private String mistake;

    public UnsupportedListException() {
        mistake = "Only support List, Map, and basic data type";
    }

    public UnsupportedListException(String msg) {
        super(msg);
        mistake = msg;
    }

    public String getError() {
        return mistake;
    }
}
