package dk.jalvilio.tn5250i;

/**
 * One key of the key banner editor: its name and whether it is switched on.
 */
public class DataModel {
	String name;
	boolean checked;

	public DataModel(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}
}
