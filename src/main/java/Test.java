/*
 * Parses a date string with java.sql.Date.valueOf and prints the resulting date.
 */
import java.sql.Date;

public class Test {
	public static void main(String[] args) {
		Date d = Date.valueOf("2010-7-15");
		System.out.println(d);
	}

}
