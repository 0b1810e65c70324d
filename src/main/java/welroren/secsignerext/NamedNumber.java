/*
 * Pairs a name with a number that is passed in as an int and stored widened to a Long.
 */
package welroren.secsignerext;

public class NamedNumber {

	private Long number;
	private String name;

	public NamedNumber(int number, String name) {
		this.number = Long.valueOf(number);
		this.name = name;
	}

	
	/**
	 * @return the number
	 */
	public Long getNumber() {
		return number;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

}
