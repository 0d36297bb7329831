/*
 * Builds splice graphs from small GFF files over a seeded random genome and checks the written
 * MS2DB text through SpliceGraphRun's string searches. Each test writes its inputs into a fresh
 * temporary folder and runs main with -w. Exons are looked up by 0-based, end-exclusive bounds, so
 * the GFF line for 101-200 is found as exon 100-200.
 */
package bellaVio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -r: splice graphs built from GFF files.
 */
public class GffBuildTest {
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	SpliceGraphRun R;
	/**
	 * Seed 1 gives the same genome on every run, so expected exon sequences can be cut straight
	 * from Seq.
	 */
	String Seq = SpliceGraphRun.Genome(1000, 1);
	
	@Before
	public void SetUp(){
		// The helper's constructor also swaps standard input for an empty stream, so a prompt that
		// reads a line returns at once.
		R = new SpliceGraphRun(Tmp.getRoot());
	}
	
	/**
	 * One tab-separated GFF line with score '.' and phase '0' filled in, so Strand lands in column
	 * 6 and Note in column 8, as GFFColumns numbers them.
	 */
	static String Gff(String Seq, String Type, int Start, int End, String Strand, String Note){
		return Seq + "\ttest\t" + Type + "\t" + Start + "\t" + End + "\t.\t" + Strand + "\t0\t" + Note + "\n";
	}
	
	@Test
	public void BuildsBothStrandsFromFastaThenFromItsTrie() throws Exception {
		// The sequence is split over two lines at base 500, which checks that a record's lines are
		// joined before exons are cut.
		String Fasta = R.Write("genome.fasta", ">chr1 test\n" + Seq.substring(0, 500) + "\n" + Seq.substring(500) + "\n");
		String GffFile = R.Write("genes.gff", "##gff-version 3\n"
			+ Gff("chr1", "CDS", 101, 200, "+", "Parent=tA") + Gff("chr1", "CDS", 301, 400, "+", "Parent=tA")
			+ Gff("chr1", "CDS", 601, 650, "-", "Parent=tB") + Gff("chr1", "CDS", 701, 750, "-", "Parent=tB"));
		String Out = R.Run("out.ms2db", "-s", Fasta, "-r", GffFile);
		
		assertEquals(2, SpliceGraphRun.Genes(Out).length);
		assertTrue(SpliceGraphRun.GeneOf(Out, 100, 200).contains("ForwardFlag=\"1\""));
		assertTrue(SpliceGraphRun.Exon(Out, 100, 200).contains("<ExonSequence Length=\"100\">" + Seq.substring(100, 200) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 300, 400).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 100, 200) + "\"/>"));
		
		assertTrue(SpliceGraphRun.GeneOf(Out, 600, 650).contains("ForwardFlag=\"0\""));
		// On the reverse strand the higher exon, 700-750, takes Index 0. Its partner 600-650 holds
		// the reverse complement and links from it.
		assertEquals("0", SpliceGraphRun.Index(Out, 700, 750));
		assertTrue(SpliceGraphRun.Exon(Out, 600, 650).contains(">" + SpliceGraphRun.RevComp(Seq.substring(600, 650)) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 600, 650).contains("<LinkFrom Index=\"0\"/>"));
		assertTrue(Out.trim().endsWith("</Database>"));
		
		// This run reads genome.trie from the folder the first run wrote into, and its output must
		// match the FASTA run exactly.
		assertEquals(Out, R.Run("again.ms2db", "-s", Tmp.getRoot() + "/genome.trie", "-r", GffFile));
	}
	
	@Test
	public void ReadsOtherIntervalTypesAndAddsArtificialIntronsWithinRange() throws Exception {
		String Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
		String GffFile = R.Write("genes.gff", Gff("chr1", "exon", 101, 200, "+", "ID=e1")
			+ Gff("chr1", "exon", 251, 300, "+", "ID=e2") + Gff("chr1", "exon", 351, 400, "+", "ID=e3")
			+ Gff("chr1", "CDS", 501, 600, "+", "ID=e4"));
		// With -t exon and only ID= attributes, no two exons share a transcript, so the three exon
		// lines give three genes.
		assertEquals("exons with ID= only are separate genes", 3, SpliceGraphRun.Genes(R.Run("apart.ms2db", "-s", Fasta, "-r", GffFile, "-t", "exon")).length);
		// EXON matches the exon type in any case. Under -g 40-150 the gaps 200 to 250 (50), 200 to
		// 350 (150) and 300 to 350 (50) all fit, which joins the three exons into one gene.
		String Out = R.Run("out.ms2db", "-s", Fasta, "-r", GffFile, "-t", "EXON", "-g", "40-150", "-m", "1");
		
		assertNull("CDS is not read when -t names exon", SpliceGraphRun.Exon(Out, 500, 600));
		assertEquals(1, SpliceGraphRun.Genes(Out).length);
		// [100,200) may reach both others within 40-150 bases; -m 1 keeps the nearest
		assertTrue(SpliceGraphRun.Exon(Out, 250, 300).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 100, 200) + "\"/>"));
		assertTrue(SpliceGraphRun.Exon(Out, 350, 400).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 250, 300) + "\"/>"));
		assertFalse(SpliceGraphRun.Exon(Out, 350, 400).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 100, 200) + "\"/>"));
	}
	
	@Test
	public void LinksExonsOnlyWithinATranscriptAndAFile() throws Exception {
		String Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
		String Out = R.Run("out.ms2db", "-s", Fasta, "-r", R.Write("genes.gff", Gff("chr1", "CDS", 101, 200, "+", "Parent=tA")
			+ Gff("chr1", "CDS", 301, 400, "+", "Parent=tA") + Gff("chr1", "CDS", 601, 700, "+", "Parent=tB")
			+ Gff("chr1", "CDS", 801, 900, "+", "Parent=tB")));
		assertEquals(2, SpliceGraphRun.Genes(Out).length);
		// 600-700 starts transcript tB, so it gets no link from tA's last exon even though it lies
		// downstream on the same strand.
		assertFalse(SpliceGraphRun.Exon(Out, 600, 700).contains("LinkFrom"));
		assertTrue(SpliceGraphRun.Exon(Out, 800, 900).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 600, 700) + "\"/>"));
		
		// The same transcript name appears in two -r files, and the test expects its exons to stay
		// two separate genes.
		Out = R.Run("files.ms2db", "-s", Fasta, "-r", R.Write("a.gff", Gff("chr1", "CDS", 101, 200, "+", "Parent=t1")),
			"-r", R.Write("b.gff", Gff("chr1", "CDS", 301, 400, "+", "Parent=t1")));
		assertEquals("two files are not chained", 2, SpliceGraphRun.Genes(Out).length);
	}
	
	@Test
	public void TranscriptsSharingAnExonAreOneGene() throws Exception {
		String Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
		String Out = R.Run("out.ms2db", "-s", Fasta, "-r", R.Write("genes.gff", Gff("chr1", "CDS", 101, 200, "+", "Parent=tA")
			+ Gff("chr1", "CDS", 301, 400, "+", "Parent=tA") + Gff("chr1", "CDS", 351, 380, "+", "Parent=tC")
			+ Gff("chr1", "CDS", 101, 200, "+", "Parent=tB") + Gff("chr1", "CDS", 501, 600, "+", "Parent=tB")));
		// tC's 351-380 lies inside tA's 301-400. The test expects no overlap warning on standard
		// error for these alternative transcripts.
		assertFalse("alternative transcripts may overlap", R.Err.contains("overlaps previous exon"));
		// tA and tB share 101-200, so both downstream exons name that exon's Index and all three
		// transcripts form one gene.
		assertEquals(1, SpliceGraphRun.Genes(Out).length);
		String Shared = "<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 100, 200) + "\"/>";
		assertTrue(SpliceGraphRun.Exon(Out, 300, 400).contains(Shared));
		assertTrue(SpliceGraphRun.Exon(Out, 500, 600).contains(Shared));
	}
	
	@Test
	public void ReadsEachRecordOfASequenceFileByName() throws Exception {
		String Other = SpliceGraphRun.Genome(300, 2);
		// Each record's name is the first word of its header, so 'chrB second' is found as chrB
		// and 401-450 is cut from that record's letters.
		String Fasta = R.Write("genome.fasta", ">chrA first\n" + Other + "\n>chrB second\n" + Seq + "\n");
		String Out = R.Run("out.ms2db", "-s", Fasta, "-r", R.Write("b.gff", Gff("chrB", "CDS", 401, 450, "+", "Parent=t")));
		assertTrue(SpliceGraphRun.Exon(Out, 400, 450).contains(">" + Seq.substring(400, 450) + "<"));
		
		try {
			// chrZ names no record, so the run must end in a RuntimeException whose message holds
			// code 15.
			R.Run("bad.ms2db", "-s", Fasta, "-r", R.Write("z.gff", Gff("chrZ", "CDS", 11, 50, "+", "Parent=t")));
			fail("a sequence name missing from the sequence file must stop the run");
		} catch (RuntimeException E){
			assertTrue(E.getMessage(), E.getMessage().contains("15"));
		}
	}
	
	@Test
	public void MainReportsMissingAndInvalidOptions() throws Exception {
		String Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
		String GffFile = R.Write("genes.gff", Gff("chr1", "CDS", 101, 200, "+", "Parent=t"));
		String Out = Tmp.getRoot() + "/out.ms2db";
		
		R.RunMain("-s", Fasta, "-w", Out);
		assertTrue(R.Err.contains("ERROR: Must specify at least 1 gff file"));
		R.RunMain("-r", GffFile, "-w", Out);
		assertTrue(R.Err.contains("ERROR: Must specify a FASTA or trie formated sequence file"));
		// -w comes last with no value. The option parser reports it and skips it, so no output
		// file is named.
		R.RunMain("-r", GffFile, "-s", Fasta, "-w");
		assertTrue(R.Err.contains("ERROR: Must specify an output ms2db file"));
		// dnaCodeNames only has tables 0 to 10, so 99 is refused.
		R.RunMain("-r", GffFile, "-s", Fasta, "-w", Out, "-c", "99");
		assertTrue(R.Err.contains("ERROR: Invalid codon table number '99'"));
		R.RunMain("-r", GffFile, "-s", Fasta, "-w", Out, "-g", "500-100");
		assertTrue(R.Err.contains("ERROR: Invalid intron length range [500 - 100]!"));
		R.RunMain("-r", GffFile, "-s", Fasta, "-w", Out, "-g", "10-100", "-m", "0");
		assertTrue(R.Err.contains("ERROR: Invalid max introns per gene '0'!"));
	}
}
