package basicUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Static helpers shared by the splice graph builder.
 */
public class Utils {
	/**
	 * Names of the genetic code tables, numbered as -c takes them. Index 0 is the standard code.
	 */
	public static String[] dnaCodeNames = new String[]{
		"Standard",
		"Vertebrate Mitochondrial",
		"Yeast Mitochondrial",
		"Mold, Protozoan and Coelenterate Mitochondrial",
		"Invertebrate Mitochondrial",
		"Ciliate, Dasycladacean and Hexamita Nuclear",
		"Echinoderm and Flatworm Mitochondrial",
		"Euplotid Nuclear",
		"Bacterial, Archaeal and Plant Plastid",
		"Alternative Yeast Nuclear",
		"Ascidian Mitochondrial"
	};
	
	public static void printGeneticCodeOptions(){
		System.out.println("Genetic code tables (-c):");
		for (int i = 0; i < dnaCodeNames.length; i++){
			System.out.println("  " + i + ": " + dnaCodeNames[i]);
		}
	}
	
	/**
	 * Prompts and reads one line of standard input. Returns at end of input.
	 */
	public static void WaitForEnter(){
		System.out.println("Press Enter to continue...");
		try {
			int c;
			while ((c = System.in.read()) != -1 && c != '\n');
		} catch (IOException E){
			E.printStackTrace();
		}
	}
	
	public static boolean MatchesAnyCaseInsensitive(String Value, String[] Choices){
		for (int i = 0; i < Choices.length; i++){
			if (Value.equalsIgnoreCase(Choices[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Overlap of the half-open intervals [Start1,End1) and [Start2,End2). Intervals that only
	 * touch do not overlap.
	 */
	public static boolean HasOverlap(int Start1, int End1, int Start2, int End2){
		return Start1 < End2 && Start2 < End1;
	}
	
	/**
	 * Inserts Item before the first element that is greater by compareTo, so the list stays
	 * ascending.
	 */
	public static ArrayList InsertInOrder(ArrayList List, Object Item){
		int i = 0;
		while (i < List.size() && ((Comparable)List.get(i)).compareTo(Item) <= 0){
			i++;
		}
		List.add(i, Item);
		return List;
	}
	
	/**
	 * Drops every character that is not a letter. null gives null.
	 */
	public static String CleanUpPeptideString(String Peptide){
		if (Peptide == null)
			return null;
		StringBuffer Clean = new StringBuffer(Peptide.length());
		for (int i = 0; i < Peptide.length(); i++){
			if (Character.isLetter(Peptide.charAt(i)))
				Clean.append(Peptide.charAt(i));
		}
		return Clean.toString();
	}
	
	/**
	 * Reverses the sequence and swaps A/T and C/G in either case. Other letters are kept. null
	 * gives null.
	 */
	public static String ReverseComplement(String Sequence){
		if (Sequence == null)
			return null;
		StringBuffer Reverse = new StringBuffer(Sequence.length());
		for (int i = Sequence.length() - 1; i >= 0; i--){
			char c = Sequence.charAt(i);
			switch (c){
				case 'A': c = 'T'; break;
				case 'T': c = 'A'; break;
				case 'C': c = 'G'; break;
				case 'G': c = 'C'; break;
				case 'a': c = 't'; break;
				case 't': c = 'a'; break;
				case 'c': c = 'g'; break;
				case 'g': c = 'c'; break;
			}
			Reverse.append(c);
		}
		return Reverse.toString();
	}
	
	/**
	 * "dir/genome.fasta" gives ".fasta". A name without an extension gives "".
	 */
	public static String GetFileExtension(String FileName){
		int Dot = FileName.lastIndexOf('.');
		if (Dot <= FileName.lastIndexOf(File.separatorChar))
			return "";
		return FileName.substring(Dot);
	}
	
	/**
	 * "dir/genome.fasta" gives "dir/genome".
	 */
	public static String GetFileNameNoExtension(String FileName){
		return FileName.substring(0, FileName.length() - GetFileExtension(FileName).length());
	}
	
	/**
	 * Maps each option given to an ArrayList of its values, one per occurrence. An option that
	 * takes no value is present with an empty list.
	 */
	public static Hashtable ParseCommandLineMulti(String[] Args, String[] Options, boolean[] TakesValue){
		Hashtable Parsed = new Hashtable();
		
		for (int i = 0; i < Args.length; i++){
			int Option = -1;
			for (int j = 0; j < Options.length; j++){
				if (Options[j].equals(Args[i]))
					Option = j;
			}
			if (Option < 0){
				System.err.println("ERROR: Unknown argument '" + Args[i] + "'");
				continue;
			}
			if (TakesValue[Option] && i + 1 >= Args.length){
				System.err.println("ERROR: Option " + Args[i] + " takes a value");
				continue;
			}
			if (!Parsed.containsKey(Args[i]))
				Parsed.put(Args[i], new ArrayList());
			if (TakesValue[Option]){
				i++;
				((ArrayList)Parsed.get(Options[Option])).add(Args[i]);
			}
		}
		return Parsed;
	}
	
	public static String[] ConvertArraylistToStringArray(ArrayList List){
		String[] Array = new String[List.size()];
		for (int i = 0; i < List.size(); i++){
			Array[i] = (String)List.get(i);
		}
		return Array;
	}
}
