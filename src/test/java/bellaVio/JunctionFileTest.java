/*
 * Builds splice graphs from junction files (-p) and VCF files (-v), then checks exons, sequences
 * and link tags in the MS2DB text. In a junction file, '#Splice', '#Insertion', '#Deletion' and
 * '#Mutation' lines start sections of tab-separated records. A splice line for 1001-2000 is
 * expected to give exons 910-1000 and 2000-2090, ninety bases on each side, and the other events
 * are checked against such exons.
 */
package bellaVio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -p and -v: splice graphs built from junction and VCF files.
 */
public class JunctionFileTest {
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	SpliceGraphRun R;
	String Seq = SpliceGraphRun.Genome(3000, 3);
	String Fasta;
	
	@Before
	public void SetUp() throws Exception {
		R = new SpliceGraphRun(Tmp.getRoot());
		Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
	}
	
	static String Line(String... Columns){
		return String.join("\t", Columns) + "\n";
	}
	
	/**
	 * Builds the tag that a linked exon uses to name exon [Start,End) by its Index in Out.
	 */
	static String Link(String Tag, String Out, int Start, int End){
		return "<" + Tag + " Index=\"" + SpliceGraphRun.Index(Out, Start, End) + "\"/>";
	}
	
	@Test
	public void LinksSplicesInsertionsAndDeletions() throws Exception {
		String Junctions = R.Write("junctions.txt", "#Splice\n" + Line("chr1", "1001", "2000", "3,3", "+")
			+ "#Insertion\n" + Line("chr1", "2051", "ACGTAC", "2,2", "+") + Line("chr1", "1001", "GGGCCC", "2,2", "+")
			+ Line("chr1", "2601", "TTTAAA", "2,2", "+") + "#Deletion\n" + Line("chr1", "2501", "2600", "1,1", "+"));
		String Out = R.Run("out.ms2db", "-s", Fasta, "-p", Junctions);
		
		assertTrue(SpliceGraphRun.Exon(Out, 910, 1000).contains(">" + Seq.substring(910, 1000) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 2000, 2050).contains(Link("LinkFrom", Out, 910, 1000)));
		// The insertion at 2051 splits 2000-2090 at 2050. The six inserted letters form their own
		// exon, found as Start 2050, End -6, and the two halves stay joined by ExtendsExon.
		assertTrue(SpliceGraphRun.Exon(Out, 2050, -6).contains(">ACGTAC<"));
		assertTrue(SpliceGraphRun.Exon(Out, 2050, -6).contains(Link("LinkFromInsertion", Out, 2000, 2050)));
		assertTrue(SpliceGraphRun.Exon(Out, 2050, 2090).contains(Link("LinkFromInsertion", Out, 2050, -6)));
		assertTrue(SpliceGraphRun.Exon(Out, 2050, 2090).contains(Link("ExtendsExon", Out, 2000, 2050)));
		// The deletion of 2501-2600 gives 2410-2500 and 2600-2690, joined by a deletion edge
		// instead of a plain link.
		assertTrue(SpliceGraphRun.Exon(Out, 2600, 2690).contains(Link("LinkFromDeletion", Out, 2410, 2500)));
		// insertions on an exon's end or start are linked to that exon
		assertTrue(SpliceGraphRun.Exon(Out, 1000, -6).contains(Link("LinkFromInsertion", Out, 910, 1000)));
		assertNull(SpliceGraphRun.Exon(Out, 1000, 1090));
		assertTrue(SpliceGraphRun.Exon(Out, 2600, 2690).contains(Link("LinkFromInsertion", Out, 2600, -6)));
	}
	
	@Test
	public void KeepsEachStrandsInsertionsToItsOwnPass() throws Exception {
		String Out = R.Run("out.ms2db", "-s", Fasta, "-p", R.Write("junctions.txt", "#Splice\n" + Line("chr1", "1001", "2000", "3,3", "-")
			+ Line("chr1", "2501", "2600", "3,3", "+") + "#Insertion\n" + Line("chr1", "2051", "ACGTAC", "2,2", "-")));
		// Splitting on the exon's bounds and subtracting one counts the insertion exons written.
		// Only the reverse-strand one is expected.
		assertEquals(1, Out.split("Start=\"2050\" End=\"-6\"").length - 1);
		assertTrue(SpliceGraphRun.GeneOf(Out, 2050, -6).contains("ForwardFlag=\"0\""));
		
		// a reverse pass that builds no exons leaves its insertion behind as well
		Out = R.Run("plus.ms2db", "-s", Fasta, "-p", R.Write("plus.txt", "#Splice\n" + Line("chr1", "2501", "2600", "3,3", "+")
			+ "#Insertion\n" + Line("chr1", "2051", "ACGTAC", "2,2", "-")));
		assertNull(SpliceGraphRun.Exon(Out, 2050, -6));
	}
	
	@Test
	public void KeepsADeletionEdgeWhenItsExonIsSplit() throws Exception {
		String Out = R.Run("out.ms2db", "-s", Fasta, "-p", R.Write("junctions.txt", "#Splice\n" + Line("chr1", "1001", "2000", "3,3", "+")
			+ "#Deletion\n" + Line("chr1", "1031", "1040", "3,3", "+")));
		// The splice exon ends at 1000, so the exon before the deletion at 1031-1040 is found as
		// 1000-1030. The deletion edge must stay on that piece, and 1040-1130 must carry no plain
		// LinkFrom.
		assertTrue(SpliceGraphRun.Exon(Out, 1040, 1130).contains(Link("LinkFromDeletion", Out, 1000, 1030)));
		assertFalse(SpliceGraphRun.Exon(Out, 1040, 1130).contains("<LinkFrom "));
	}
	
	@Test
	public void AddsNoArtificialIntronsToInsertionExons() throws Exception {
		// The splice at 101-1000 gives 10-100, and -g 10-50 allows artificial introns. Even so,
		// 10-100 must gain no plain link while the insertion exon exists.
		String Out = R.Run("out.ms2db", "-s", Fasta, "-g", "10-50", "-p", R.Write("junctions.txt", "#Splice\n" + Line("chr1", "101", "1000", "3,3", "+")
			+ "#Insertion\n" + Line("chr1", "2001", "ACGTAC", "2,2", "+")));
		assertNotNull(SpliceGraphRun.Exon(Out, 2000, -6));
		assertFalse(SpliceGraphRun.Exon(Out, 10, 100).contains("<LinkFrom "));
	}
	
	@Test
	public void MutationLinesSplitTheExonsThatHoldThem() throws Exception {
		// Mutation lines give start, end and replacement letters: GTA replaces 2051-2053 and C
		// replaces 2071, both inside 2000-2090.
		String Out = R.Run("out.ms2db", "-s", Fasta, "-p", R.Write("junctions.txt", "#Splice\n" + Line("chr1", "1001", "2000", "3,3", "+")
			+ "#Mutation\n" + Line("chr1", "2051", "2053", "GTA", "+") + Line("chr1", "2071", "2071", "C", "+")));
		assertEquals(1, SpliceGraphRun.Genes(Out).length);
		assertTrue(SpliceGraphRun.Exon(Out, 2050, -1003).contains(">GTA<"));
		assertTrue(SpliceGraphRun.Exon(Out, 2050, -1003).contains(Link("LinkFromMutation", Out, 2000, 2050)));
		assertTrue(SpliceGraphRun.Exon(Out, 2050, 2053).contains(">" + Seq.substring(2050, 2053) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 2053, 2070).contains(Link("LinkFromMutation", Out, 2050, -1003)));
		assertTrue(SpliceGraphRun.Exon(Out, 2070, -1001).contains(Link("LinkFromMutation", Out, 2053, 2070)));
		assertTrue(SpliceGraphRun.Exon(Out, 2071, 2090).contains(Link("LinkFromMutation", Out, 2070, -1001)));
		// Each mutation exon leads only to the reference exon right after it, so 2071-2090 is not
		// reached from the GTA exon.
		assertFalse(SpliceGraphRun.Exon(Out, 2071, 2090).contains(Link("LinkFromMutation", Out, 2050, -1003)));
	}
	
	/**
	 * A '.' splice builds one gene per strand with the same exon bounds, so the gene is chosen by
	 * ForwardFlag as well as by the exon. Returns null when none matches.
	 */
	static String StrandGene(String Out, int Start, int End, int ForwardFlag){
		for (String Gene : SpliceGraphRun.Genes(Out))
			if (Gene.contains("ForwardFlag=\"" + ForwardFlag + "\"") && SpliceGraphRun.Exon(Gene, Start, End) != null)
				return Gene;
		return null;
	}
	
	@Test
	public void VcfVariantsBecomeMutationExonsOnEachStrand() throws Exception {
		// Always differs from the reference letter at 2051: G when it is T, otherwise T.
		String Snv = Seq.charAt(2050) == 'T' ? "G" : "T";
		String Vcf = R.Write("variants.vcf", "##fileformat=VCFv4.2\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
			+ Line("chr1", "2051", ".", Seq.substring(2050, 2051), Snv, "50", "PASS", ".")
			+ Line("chr1", "2501", ".", Seq.substring(2500, 2503), Seq.substring(2500, 2501), "50", "PASS", "."));
		// Strand '.' puts the splice on both strands, so each variant is checked once per strand.
		String Out = R.Run("out.ms2db", "-s", Fasta, "-p", R.Write("junctions.txt", "#Splice\n" + Line("chr1", "1001", "2000", "3,3", ".")), "-v", Vcf);
		
		String Forward = StrandGene(Out, 2050, -1001, 1), Reverse = StrandGene(Out, 2050, -1001, 0);
		assertTrue(SpliceGraphRun.Exon(Forward, 2050, -1001).contains(">" + Snv + "<"));
		assertTrue(SpliceGraphRun.Exon(Forward, 2051, 2090).contains(Link("LinkFromMutation", Forward, 2050, -1001)));
		// On the reverse strand the mutation exon holds the reverse complement and links into
		// 2000-2050, the direction reversed.
		assertTrue(SpliceGraphRun.Exon(Reverse, 2050, -1001).contains(">" + SpliceGraphRun.RevComp(Snv) + "<"));
		assertTrue(SpliceGraphRun.Exon(Reverse, 2000, 2050).contains(Link("LinkFromMutation", Reverse, 2050, -1001)));
		
		Forward = StrandGene(Out, 2500, -1001, 1);
		Reverse = StrandGene(Out, 2500, -1001, 0);
		assertTrue(SpliceGraphRun.Exon(Forward, 2500, -1001).contains(">" + Seq.charAt(2500) + "<"));
		// The VCF REF spans 2501-2503 and ALT keeps its first letter, so the forward path resumes
		// at 2503.
		assertTrue(SpliceGraphRun.Exon(Forward, 2503, 2593).contains(Link("LinkFromMutation", Forward, 2500, -1001)));
		assertTrue(SpliceGraphRun.Exon(Reverse, 2500, -1001).contains(">" + SpliceGraphRun.RevComp(Seq.substring(2500, 2501)) + "<"));
		assertTrue(SpliceGraphRun.Exon(Reverse, 2410, 2500).contains(Link("LinkFromMutation", Reverse, 2500, -1001)));
	}
}
