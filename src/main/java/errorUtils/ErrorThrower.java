package errorUtils;

/**
 * Stops a run with an unchecked exception that names the error code and what it means.
 */
public class ErrorThrower {
	public static void ThrowError(int Code, String Detail){
		String Meaning;
		switch (Code){
			case 15: Meaning = "The exon's sequence name is not in the sequence file"; break;
			default: Meaning = "Unknown error";
		}
		throw new RuntimeException("ERROR " + Code + ": " + Meaning + " (" + Detail + ")");
	}
}
