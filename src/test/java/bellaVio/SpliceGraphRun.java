package bellaVio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: writes input files, runs main and reads what it wrote.
 */
public class SpliceGraphRun {
	public final File Dir;
	public String Err = "";
	
	public SpliceGraphRun(File Dir){
		this.Dir = Dir;
		System.setIn(new ByteArrayInputStream(new byte[0]));
	}
	
	/** A reproducible random genome of Length bases. */
	public static String Genome(int Length, long Seed){
		Random R = new Random(Seed);
		StringBuilder S = new StringBuilder();
		for (int i = 0; i < Length; i++)
			S.append("ACGT".charAt(R.nextInt(4)));
		return S.toString();
	}
	
	public static String RevComp(String S){
		StringBuilder R = new StringBuilder();
		for (int i = S.length() - 1; i >= 0; i--)
			R.append("TGCA".charAt("ACGT".indexOf(S.charAt(i))));
		return R.toString();
	}
	
	public String Write(String Name, String Text) throws IOException {
		File F = new File(Dir, Name);
		Files.write(F.toPath(), Text.getBytes());
		return F.getPath();
	}
	
	/** Runs main with "-w out" added and returns what it wrote there, or null. */
	public String Run(String Out, String... Args) throws IOException {
		String[] All = new String[Args.length + 2];
		System.arraycopy(Args, 0, All, 0, Args.length);
		All[Args.length] = "-w";
		All[Args.length + 1] = new File(Dir, Out).getPath();
		RunMain(All);
		File F = new File(Dir, Out);
		return F.exists() ? new String(Files.readAllBytes(F.toPath())) : null;
	}
	
	/** Runs main, keeping what it printed on standard error in Err. */
	public void RunMain(String... Args){
		PrintStream OldErr = System.err;
		ByteArrayOutputStream Buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(Buffer, true));
		try {
			ConstructSpliceGraphWithInDel.main(Args);
		} finally {
			System.setErr(OldErr);
			Err = Buffer.toString();
		}
	}
	
	/** The Gene elements of an output. */
	public static String[] Genes(String Out){
		String[] Parts = Out.split("<Gene ");
		return Arrays.copyOfRange(Parts, 1, Parts.length);
	}
	
	/** The gene that holds the exon [Start,End). */
	public static String GeneOf(String Out, int Start, int End){
		for (String Gene : Genes(Out))
			if (Gene.contains("Start=\"" + Start + "\" End=\"" + End + "\""))
				return Gene;
		return null;
	}
	
	/** The Exon element [Start,End), first found. */
	public static String Exon(String Out, int Start, int End){
		Matcher M = Pattern.compile("<Exon Index=\"\\d+\" Start=\"" + Start + "\" End=\"" + End + "\">.*?</Exon>", Pattern.DOTALL).matcher(Out);
		return M.find() ? M.group() : null;
	}
	
	/** The Index of exon [Start,End) within its gene. */
	public static String Index(String Out, int Start, int End){
		Matcher M = Pattern.compile("Index=\"(\\d+)\"").matcher(Exon(Out, Start, End));
		M.find();
		return M.group(1);
	}
}
