/*
 * Builds an MS2DB file, then runs again with -u naming it and a new input. Checks that the old
 * exons, sequences and link tags are read back alongside the new exon.
 */
package bellaVio;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * -u: an existing MS2DB file extended with new exons.
 */
public class UpdateTest {
	@Rule
	public TemporaryFolder Tmp = new TemporaryFolder();
	SpliceGraphRun R;
	String Seq = SpliceGraphRun.Genome(1000, 4);
	String Fasta;
	
	@Before
	public void SetUp() throws Exception {
		R = new SpliceGraphRun(Tmp.getRoot());
		Fasta = R.Write("genome.fasta", ">chr1\n" + Seq + "\n");
	}
	
	@Test
	public void KeepsTheOldExonsAndLinksAndAddsTheNewExon() throws Exception {
		String Old = R.Write("old.gff", GffBuildTest.Gff("chr1", "CDS", 101, 200, "+", "Parent=tA")
			+ GffBuildTest.Gff("chr1", "CDS", 301, 400, "+", "Parent=tA")
			+ GffBuildTest.Gff("chr1", "CDS", 801, 850, "-", "Parent=tB") + GffBuildTest.Gff("chr1", "CDS", 901, 950, "-", "Parent=tB"));
		// The old build holds one forward and one reverse transcript of two exons each.
		R.Run("old.ms2db", "-s", Fasta, "-r", Old);
		String Out = R.Run("new.ms2db", "-s", Fasta, "-r", R.Write("new.gff", GffBuildTest.Gff("chr1", "CDS", 601, 700, "+", "Parent=tC")),
			"-u", Tmp.getRoot() + "/old.ms2db");
		
		assertTrue(SpliceGraphRun.Exon(Out, 100, 200).contains(">" + Seq.substring(100, 200) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 300, 400).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 100, 200) + "\"/>"));
		// The reverse link keeps its direction after reading back: 800-850 still links from
		// 900-950.
		assertTrue(SpliceGraphRun.Exon(Out, 800, 850).contains("<LinkFrom Index=\"" + SpliceGraphRun.Index(Out, 900, 950) + "\"/>"));
		assertTrue(SpliceGraphRun.Exon(Out, 800, 850).contains(">" + SpliceGraphRun.RevComp(Seq.substring(800, 850)) + "<"));
		assertTrue(SpliceGraphRun.Exon(Out, 600, 700).contains(">" + Seq.substring(600, 700) + "<"));
		// Two old genes plus one for the new exon 600-700.
		assertEquals(3, SpliceGraphRun.Genes(Out).length);
	}
	
	@Test
	public void KeepsMutationLinks() throws Exception {
		// The splice 101-500 gives exons 10-100 and 500-590, and the GTA mutation at 551-553
		// splits the second.
		R.Run("old.ms2db", "-s", Fasta, "-p", R.Write("junctions.txt", "#Splice\n" + JunctionFileTest.Line("chr1", "101", "500", "3,3", "+")
			+ "#Mutation\n" + JunctionFileTest.Line("chr1", "551", "553", "GTA", "+")));
		String Out = R.Run("new.ms2db", "-s", Fasta, "-r", R.Write("new.gff", GffBuildTest.Gff("chr1", "CDS", 801, 900, "+", "Parent=tC")),
			"-u", Tmp.getRoot() + "/old.ms2db");
		assertTrue(SpliceGraphRun.Exon(Out, 550, -1003).contains(">GTA<"));
		// The LinkFromMutation tag must survive the round trip through the old file.
		assertTrue(SpliceGraphRun.Exon(Out, 553, 590).contains(JunctionFileTest.Link("LinkFromMutation", Out, 550, -1003)));
		assertNotNull(SpliceGraphRun.Exon(Out, 800, 900));
	}
}
