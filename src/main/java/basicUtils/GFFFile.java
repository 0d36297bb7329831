package basicUtils;

/**
 * Column layout and strand parsing for GFF lines.
 */
public class GFFFile {
	public static class GFFColumns {
		public static final int SequenceName = 0;
		public static final int Source = 1;
		public static final int FeatureType = 2;
		public static final int Start = 3;
		public static final int End = 4;
		public static final int Strand = 6;
		public static final int Attributes = 8;
	}
	
	/**
	 * "+" gives 1 and "-" gives 0. Anything else gives -1, which callers take as the strand of the
	 * current pass.
	 */
	public static int ParseStrand(String Strand){
		if (Strand.equals("+"))
			return 1;
		if (Strand.equals("-"))
			return 0;
		return -1;
	}
}
