/*
 * Builds splice graphs of exons one strand at a time and writes them, gene by gene, into an
 * XML-style Database file. Input is either GFF intervals, or junction, insertion, deletion and
 * mutation sections of info files plus optional VCF records. Each interval becomes an MS2Exon,
 * deduplicated through ExonHash by sequence name, start, end and strand, and chained in a doubly
 * linked list from FirstExon. Edges of four kinds sit on the upstream exon's forward list and the
 * downstream exon's reverse list, and the Link methods always add both halves together. A pass
 * parses input, splits overlapping exons, merges plain touching ones, places queued insertions and
 * mutations (info-file pass only), reads sequences from the TrieDB, adds adjacency links, groups
 * connected exons into genes, then sorts and writes them before ClearBuilder resets the pass; main
 * opens the file through a constructor, runs strand 0 then strand 1, and calls DestroyBuilder
 * last.
 */
package bellaVio;

import basicUtils.GFFFile;
import basicUtils.Utils;

import errorUtils.ErrorThrower;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import trieUtils.TrieDB;

public class ConstructSpliceGraphWithInDel {
	// Static Constants
	public static String UsageInfo =
		"BuildMS2DB.java version 2012.20.03\n"						+
		"Creates an ms2db database given a fasta file (formatted using PrepDB.py) and\n"	+
		"a set of exon/intron predictions in a gff file.  In contrast to the Inspect version of\n" +
		"BuildMS2DB.c, multiple sequences can be specified and the exons will be correctly\n"	+
		"grouped into genes.  In the Notes column of the GFF file, it uses the 'parent=XXX' to distinguish\n" + 
		"exons from the same transcript.  If no parent is specified, then it looks for 'id=XXX'. Also,\n" +
		"the sequence name in the FASTA file must be identical to the sequence name in the GFF file.\n" +
		"REQUIRED:\n" + 
		"-r [FILE] GFF file build on the sequences in the sequence file given (may specify multiple times)\n" +
		"-s [FILE] The FASTA or trie file version of the sequence file(if .trie then a corresponding .index file is assumed to exist)\n" +
		"-w [FILE] The output file\n" +
		"OPTIONAL:\n" + 
		"-c [NUM] Genetic code table to use for translation (default: 0)\n" +
		"-t [STRING] The interval type to use (e.g. CDS, Exon, Match), case-insensitive (may specify multiple times, default: CDS)\n" +
		"-d Run in Debug Mode\n" +
		"-f Interpret the 'frame' as the 'phase'.  The frame is the number of nucleotides to skip before the start of the codon.  The phase \n" +
		"   is the position of the first nucleotide in the codon (0,1,2).\n" +
		"-g [NUM1-NUM2] Add introns between compatible exons if they are within this base pair range [NUM1-NUM2] (inclusive). (Default: no introns are added)\n" +
		"-m [NUM] Max number of artificially added introns for each exon. (Default: 10 if intron range is specified with -g)\n"
	;
	
	
	// Class Variables
	public boolean Debug = false;
	public boolean ReadPhase = false;
	/**
	 * Inclusive gap range, in bases, for artificial introns. The value -1 means none are added,
	 * because AddAdjacentExonLinks only considers ranges when minIntronLen is at least 0. main
	 * sets both from -g, where "50-500" gives 50 and 500, and rejects a minimum of 0 or less or a
	 * maximum below the minimum.
	 */
	private int minIntronLen = -1;
	private int maxIntronLen = -1;
	/**
	 * Upper bound on the artificial intron candidates kept for each upstream exon in
	 * AddAdjacentExonLinks; touching exons, linked at a gap of 0, do not count against it. main
	 * reads -m only when -g is also given and rejects values of 0 or less.
	 */
	private int maxOutEdgesAdded = 10;
	/**
	 * Index into Utils.dnaCodeNames, which main checks to lie between 0 and the array length minus
	 * 1; within this class it is only read to print the code name in printParams.
	 */
	private int codonTable = 0;
	
	/**
	 * Cache from sequence name to the whole sequence string taken from the trie. ReadExonSequence
	 * fills it only when the trie holds more than one protein. ClearBuilder leaves it intact, so
	 * the second strand pass reuses what the first one loaded.
	 */
	private Hashtable HashedSequences = null;
	/**
	 * Holds the transcript name of the GFF line being parsed. A line whose name differs replaces
	 * it and drops PrevExon, so consecutive lines of one transcript are chained and lines of
	 * another are not. This MS2Gene only carries the name and is never put on the gene list.
	 */
	public MS2Gene CurrMS2GeneForParsing = null;
	public MS2Exon CurrMS2ExonForParsing = null;	
	
	/**
	 * Heads of two singly linked queues of parsed insertion and mutation records. AddInsertionExon
	 * and AddMutationExon append to them in file order, and SplitOverlappingInsertions and
	 * SplitOverlappingMutations consume them. ClearBuilder drops both, so records never carry over
	 * into the other strand pass.
	 */
	public InsertionExon FirstInsertionExon;
	public MutationExon FirstMutationExon;
	
	/**
	 * Tail pointers that make each append run in constant time; they only matter while the
	 * matching head is non-null.
	 */
	public InsertionExon LastInsertionExon;
	public MutationExon LastMutationExon;
	
	public int InsertionExonCount;
	public int MutationExonCount;
	
	/**
	 * Path of the .trie file and the TrieDB opened on it; each build method opens the TrieDB
	 * itself only when the constructor has not already done so.
	 */
	public String TrieFile;
	public TrieDB Trie;
	/**
	 * Strand of the pass in progress, 0 or 1 as main passes it. Every line handler drops records
	 * whose parsed strand differs, and treats a negative parsed strand as belonging to this pass;
	 * sorting and output read each gene's own copy instead.
	 */
	public int ForwardFlag;
	public String OutputFileName;
	
	/**
	 *  Class representing a single insertion point specified by an insertion file.
	 */
	public class InsertionExon{
		/**
		 * Coordinate is 0-based because the handler subtracts 1 from the file value. InsertionLen
		 * always equals InsertionString's length, and Next chains the records in the order they
		 * were read.
		 */
		public int Coordinate;
		public int InsertionLen;
		public String InsertionString;
		public String ChrString;
		public int Strand;
		public InsertionExon Next;
		
		public InsertionExon(int Coordinate, String ChrString, int InsertionLen, String InsertionString, int Strand){
			this.Coordinate = Coordinate;
			this.InsertionLen = InsertionLen;
			this.InsertionString = InsertionString;
			this.ChrString = ChrString;
			this.Strand = Strand;
		}
	}
	
	
	/**
	 *  Class representing a single mutation point specified by an mutation file.
	 */
	public class MutationExon{
		/**
		 * Start and End are a 0-based half-open span of reference bases that MutationString
		 * replaces, and MutationLen is the replacement's length, not End minus Start. For a VCF
		 * record at POS 101 with REF "AC" and ALT "G", Start is 100, End is 102 and MutationLen is
		 * 1.
		 */
		public int Start;
		public int End;
		public int MutationLen;
		public String MutationString;
		public String ChrString;
		public int Strand;
		public MutationExon Next;
		
		public MutationExon(int Start, int End, String ChrString, int MutationLen, String MutationString, int Strand){
			this.Start = Start;
			this.End = End;
			this.MutationLen = MutationLen;
			this.MutationString = MutationString;
			this.ChrString = ChrString;
			this.Strand = Strand;
		}
	}

	
	/**
	 * Appends a new record at the tail, so SplitOverlappingInsertions visits records in input
	 * order. The first call sets both head and tail, and later calls hang the record on the old
	 * tail; duplicate records stay as separate entries.
	 */
	public void AddInsertionExon(int Coordinate, String ChrString, int InsertionLen, String InsertionString, int Strand){
		InsertionExon Exon = new InsertionExon(Coordinate, ChrString, InsertionLen, InsertionString, Strand);
		
		if (FirstInsertionExon == null){
			FirstInsertionExon = Exon;
		}else{
			LastInsertionExon.Next = Exon;
		}
		LastInsertionExon = Exon;
		InsertionExonCount ++;
	}
	
	
	/**
	 * Same tail append for mutation records. Both the mutation section handler and the VCF handler
	 * use it, so records from both sources land in one queue.
	 */
	public void AddMutationExon(int Start, int End, String ChrString, int MutationLen, String MutationString, int Strand){
		MutationExon Exon = new MutationExon(Start, End, ChrString, MutationLen, MutationString, Strand);
		
		if (FirstMutationExon == null){
			FirstMutationExon = Exon;
		}else{
			LastMutationExon.Next = Exon;
		}
		LastMutationExon = Exon;
		MutationExonCount ++;
	}
	
	
	/**
	 * One node of the splice graph, covering the 0-based half-open range [Start, End) on
	 * SequenceName and Strand. A negative End marks an insertion or mutation exon, whose bases
	 * come from Sequence rather than the reference; End is then minus the string's length for
	 * insertions and minus 1000 minus that length for mutations. Next and Prev chain every live
	 * exon of the pass. The eight edge lists hold the four edge kinds: forward lists point at
	 * downstream exons and reverse lists point back at upstream ones.
	 */
	public class MS2Exon implements Comparable{
		public int Start, End;
		/**
		 * Links in the builder's exon list; AddMS2Exon and DeleteMS2Exon keep them consistent with
		 * FirstExon and LastExon.
		 */
		public MS2Exon Next;
		public MS2Exon Prev;
		/**
		 * Heads of singly linked edge lists. New edges are pushed at the head, so each list runs
		 * newest first.
		 */
		public MS2SpliceEdge ForwardSpliceIntrons;
		public MS2SpliceEdge ReverseSpliceIntrons;
		public MS2DeletionEdge ForwardDeletionIntrons;
		public MS2DeletionEdge ReverseDeletionIntrons;
		public MS2InsertionEdge ForwardInsertionIntrons;
		public MS2InsertionEdge ReverseInsertionIntrons;
		public MS2MutationEdge ForwardMutationIntrons;
		public MS2MutationEdge ReverseMutationIntrons;
		
		/**
		 * Set by the MS2Gene add methods. A non-null value marks the exon as grouped and makes
		 * later add calls return at once.
		 */
		public MS2Gene ParentGene =  null;
		public String SequenceName;
		public int Strand = -1;
		/**
		 * Stays -1 until SortMS2GeneExons gives the exon its position within its gene; the output
		 * refers to linked exons by this value.
		 */
		public int Index = -1;
		/**
		 * Base string for the exon. ReadExonSequence fills it only while it is null, so a sequence
		 * set earlier, as for insertion and mutation exons, is kept.
		 */
		public String Sequence;
		
		public MS2Exon(int Start, int End, String SeqName, int Strand){
			super();
			this.Start = Start;
			this.End = End;
			this.SequenceName = SeqName;
			this.Strand = Strand;
		}
		
		public MS2Exon(int Start, int End, String SeqName, int Strand, int index){
			super();
			this.Start = Start;
			this.End = End;
			this.SequenceName = SeqName;
			this.Strand = Strand;
			this.Index = index;
		}
		
		/**
		 * Adds a splice edge from this exon to ToExon and its mirror on ToExon's reverse list. An
		 * existing forward edge to the same exon makes the call a no-op, so a junction repeated in
		 * the input leaves one edge. The mirror is built with ToExon as LinkFrom and this exon as
		 * LinkTo, which is how reverse lists point upstream.
		 */
		public void LinkExonForward(MS2Exon ToExon){
			boolean
				LocalDebug = false
			;
			
			// Rejects a target that starts before this exon ends. With this exon at [100,200), a
			// target at [150,300) is refused with a message, while one starting at 200 or later is
			// linked.
			if (ToExon.Start < this.End){
				System.err.println("ERROR: Cannot link exon ending at " + this.End + " " + this.Sequence + " forward to exon starting at " + ToExon.Start + " " + ToExon.Sequence);
				return;
			}
			
			// Check if this link has already been made
			for ( MS2SpliceEdge Edge = ForwardSpliceIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == ToExon){
					if (LocalDebug) System.out.println("Edge Exists!!");
					return; // If it exists, then we are good
				}
			}
			// A reverse edge with no matching forward edge only prints a message before the pause
			// call; the method still goes on to add both halves.
			for ( MS2SpliceEdge Edge = ToExon.ReverseSpliceIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == this){
					System.err.println("ERROR: Reverse edge (and no forward edge) exists between " + this.Start + "-" + this.End + " and " + ToExon.Start + "-" + ToExon.End);
					Utils.WaitForEnter();
				}
			}
			
			// Otherwise create the link
			MS2SpliceEdge Edge = new MS2SpliceEdge(this, ToExon);
			Edge.Next = ForwardSpliceIntrons;
			ForwardSpliceIntrons = Edge;			
			if (LocalDebug && ToExon.ReverseSpliceIntrons != null){
				System.out.println("(1)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
			}
			
			// The mirror is needed because GroupExonsIntoGenes, the output and the inherit methods
			// all walk reverse lists to find upstream exons.
			MS2SpliceEdge Edge2 = new MS2SpliceEdge(ToExon, this);
			Edge2.Next = ToExon.ReverseSpliceIntrons;
			ToExon.ReverseSpliceIntrons = Edge2;
			if (LocalDebug && ToExon.ReverseSpliceIntrons.Next != null){
				System.out.println("(2)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
				Utils.WaitForEnter();
			}
		}
		/**
		 * Deletion-edge counterpart of LinkExonForward. Deletion edges live in their own lists, so
		 * one pair of exons may hold a splice edge and a deletion edge at once, and the duplicate
		 * check looks only at deletion edges.
		 */
		public void LinkDeletionExonForward(MS2Exon ToExon){
			boolean
				LocalDebug = false
			;
			
			if (ToExon.Start < this.End){
				System.err.println("ERROR: Cannot link exon ending at " + this.End + " " + this.Sequence + " forward to exon starting at " + ToExon.Start + " " + ToExon.Sequence);
				return;
			}
			
			// Check if this link has already been made
			for ( MS2DeletionEdge Edge = ForwardDeletionIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == ToExon){
					if (LocalDebug) System.out.println("Edge Exists!!");
					return; // If it exists, then we are good
				}
			}
			for ( MS2DeletionEdge Edge = ToExon.ReverseDeletionIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == this){
					System.err.println("ERROR: Reverse edge (and no forward edge) exists between " + this.Start + "-" + this.End + " and " + ToExon.Start + "-" + ToExon.End);
					Utils.WaitForEnter();
				}
			}
			
			// Otherwise create the link
			MS2DeletionEdge Edge = new MS2DeletionEdge(this, ToExon);
			Edge.Next = ForwardDeletionIntrons;
			ForwardDeletionIntrons = Edge;			
			if (LocalDebug && ToExon.ReverseDeletionIntrons != null){
				System.out.println("(1)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
			}
			
			MS2DeletionEdge Edge2 = new MS2DeletionEdge(ToExon, this);
			Edge2.Next = ToExon.ReverseDeletionIntrons;
			ToExon.ReverseDeletionIntrons = Edge2;
			if (LocalDebug && ToExon.ReverseDeletionIntrons.Next != null){
				System.out.println("(2)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
				Utils.WaitForEnter();
			}
		}
		/**
		 * Insertion-edge counterpart of LinkExonForward. When this exon is an insertion exon its
		 * End is negative, for example -3 for "TTA", so the start guard passes for every target
		 * starting at -3 or later. That includes every target with a non-negative Start, which
		 * lets it link to the exon that follows the insertion point.
		 */
		public void LinkInsertionExonForward(MS2Exon ToExon){
			boolean
				LocalDebug = false
			;
			
			if (ToExon.Start < this.End){
				System.err.println("ERROR: Cannot link insertsion exon ending at " + this.End + " " + this.Sequence + " forward to exon starting at " + ToExon.Start + " " + ToExon.Sequence);
				return;
			}
			
			// Check if this link has already been made
			for ( MS2InsertionEdge Edge = ForwardInsertionIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == ToExon){
					if (LocalDebug) System.out.println("Edge Exists!!");
					return; // If it exists, then we are good
				}
			}
			for ( MS2InsertionEdge Edge = ToExon.ReverseInsertionIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == this){
					System.err.println("ERROR: Reverse edge (and no forward edge) exists between " + this.Start + "-" + this.End + " and " + ToExon.Start + "-" + ToExon.End);
					Utils.WaitForEnter();
				}
			}
			
			// Otherwise create the link
			MS2InsertionEdge Edge = new MS2InsertionEdge(this, ToExon);
			Edge.Next = ForwardInsertionIntrons;
			ForwardInsertionIntrons = Edge;			
			if (LocalDebug && ToExon.ReverseInsertionIntrons != null){
				System.out.println("(1)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
			}
			
			MS2InsertionEdge Edge2 = new MS2InsertionEdge(ToExon, this);
			Edge2.Next = ToExon.ReverseInsertionIntrons;
			ToExon.ReverseInsertionIntrons = Edge2;
			if (LocalDebug && ToExon.ReverseInsertionIntrons.Next != null){
				System.out.println("(2)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
				Utils.WaitForEnter();
			}
		}
		/**
		 * Mutation-edge counterpart of LinkExonForward. A mutation exon's End is -1000 minus its
		 * string length, so as a source it passes the start guard for every target with a
		 * non-negative Start.
		 */
		public void LinkMutationExonForward(MS2Exon ToExon){
			boolean
				LocalDebug = false
			;
			
			if (ToExon.Start < this.End){
				System.err.println("ERROR: Cannot link mutation exon ending at " + this.End + " " + this.Sequence + " forward to exon starting at " + ToExon.Start + " " + ToExon.Sequence);
				return;
			}
			
			// Check if this link has already been made
			for ( MS2MutationEdge Edge = ForwardMutationIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == ToExon){
					if (LocalDebug) System.out.println("Edge Exists!!");
					return; // If it exists, then we are good
				}
			}
			for ( MS2MutationEdge Edge = ToExon.ReverseMutationIntrons; Edge != null; Edge = Edge.Next ){
				if (Edge.LinkTo == this){
					System.err.println("ERROR: Reverse edge (and no forward edge) exists between " + this.Start + "-" + this.End + " and " + ToExon.Start + "-" + ToExon.End);
					Utils.WaitForEnter();
				}
			}
			
			// Otherwise create the link
			MS2MutationEdge Edge = new MS2MutationEdge(this, ToExon);
			Edge.Next = ForwardMutationIntrons;
			ForwardMutationIntrons = Edge;			
			if (LocalDebug && ToExon.ReverseMutationIntrons != null){
				System.out.println("(1)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
			}
			
			MS2MutationEdge Edge2 = new MS2MutationEdge(ToExon, this);
			Edge2.Next = ToExon.ReverseMutationIntrons;
			ToExon.ReverseMutationIntrons = Edge2;
			if (LocalDebug && ToExon.ReverseMutationIntrons.Next != null){
				System.out.println("(2)This is not the first reverse intron for this exon");
				System.out.println("To Exon:");
				ToExon.DebugPrint(true);
				System.out.println("Exon:");
				this.DebugPrint(true);
				Utils.WaitForEnter();
			}
		}
		
		
		/**
		 * Drops this exon's first reverse edge that points at LinkedExon. It searches the splice
		 * list, then the deletion list, then the insertion list, and stops after the first
		 * removal; the reverse mutation list is not searched. Callers use it to undo the mirror
		 * half of a forward edge they are removing or moving.
		 */
		public void RemoveBackwardEdge(MS2Exon LinkedExon){
			MS2SpliceEdge
				Edge,
				Prev = null;
			;
			MS2DeletionEdge
				EdgeDeletion,
				PrevDeletion = null;
			;
			MS2InsertionEdge
				EdgeInsertion,
				PrevInsertion = null;
			;
			
			// Reverse Splice Edge
			for ( Edge=ReverseSpliceIntrons; Edge!=null; Prev=Edge, Edge=Edge.Next ){
				if (Edge.LinkTo == LinkedExon){
					// Unlinking the head has to rewrite the list field itself, since there is no
					// predecessor to patch.
					if (Prev != null){
						Prev.Next = Edge.Next;
					}else{
						ReverseSpliceIntrons = Edge.Next;
					}
					return;
				}
			}
			
			// Reverse Deletion Edge
			for ( EdgeDeletion=ReverseDeletionIntrons; EdgeDeletion!=null; PrevDeletion=EdgeDeletion, EdgeDeletion=EdgeDeletion.Next ){
				if (EdgeDeletion.LinkTo == LinkedExon){
					if (PrevDeletion != null){
						PrevDeletion.Next = EdgeDeletion.Next;
					}else{
						ReverseDeletionIntrons = EdgeDeletion.Next;
					}
					return;
				}
			}

			// Reverse Insertion Edge
			for ( EdgeInsertion=ReverseInsertionIntrons; EdgeInsertion!=null; PrevInsertion=EdgeInsertion, EdgeInsertion=EdgeInsertion.Next ){
				if (EdgeInsertion.LinkTo == LinkedExon){
					if (PrevInsertion != null){
						PrevInsertion.Next = EdgeInsertion.Next;
					}else{
						ReverseInsertionIntrons = EdgeInsertion.Next;
					}
					return;
				}
			}		
			
		}
		
		
		/**
		 * Splice-only form of RemoveBackwardEdge: it drops the first reverse splice edge pointing
		 * at LinkedExon and leaves every other list alone.
		 */
		public void RemoveBackwardSpliceEdge(MS2Exon LinkedExon){
			MS2SpliceEdge
				Edge,
				Prev = null;
			;
			
			// Reverse Splice Edge
			for ( Edge=ReverseSpliceIntrons; Edge!=null; Prev=Edge, Edge=Edge.Next ){
				if (Edge.LinkTo == LinkedExon){
					if (Prev != null){
						Prev.Next = Edge.Next;
					}else{
						ReverseSpliceIntrons = Edge.Next;
					}
					return;
				}
			}
			
		}
		
		
		/**
		 * Unlike RemoveBackwardEdge, this removes at most one edge from each of the splice,
		 * deletion, insertion and mutation forward lists.
		 */
		public void RemoveForwardEdge(MS2Exon LinkedExon){
			MS2SpliceEdge
				Edge,
				Prev = null;
			;
			MS2DeletionEdge
				EdgeDeletion,
				PrevDeletion = null;
			;
			MS2InsertionEdge
				EdgeInsertion,
				PrevInsertion = null;
			;
			MS2MutationEdge
				EdgeMutation,
				PrevMutation = null;
			;
			
			// Forward Splice Edge
			for ( Edge=ForwardSpliceIntrons; Edge!=null; Prev=Edge, Edge=Edge.Next ){
				if (Edge.LinkTo == LinkedExon){
					if (Prev != null){
						Prev.Next = Edge.Next;
					}else{
						ForwardSpliceIntrons = Edge.Next;
					}
					break;
				}
			}
			
			// Forward Deletion Edge
			for ( EdgeDeletion=ForwardDeletionIntrons; EdgeDeletion!=null; PrevDeletion=EdgeDeletion, EdgeDeletion=EdgeDeletion.Next ){
				if (EdgeDeletion.LinkTo == LinkedExon){
					if (PrevDeletion != null){
						PrevDeletion.Next = EdgeDeletion.Next;
					}else{
						ForwardDeletionIntrons = EdgeDeletion.Next;
					}
					break;
				}
			}
			
			// Forward Insertion Edge
			for ( EdgeInsertion=ForwardInsertionIntrons; EdgeInsertion!=null; PrevInsertion=EdgeInsertion, EdgeInsertion=EdgeInsertion.Next ){
				if (EdgeInsertion.LinkTo == LinkedExon){
					if (PrevInsertion != null){
						PrevInsertion.Next = EdgeInsertion.Next;
					}else{
						ForwardInsertionIntrons = EdgeInsertion.Next;
					}
					break;
				}
			}
			
			// Forward Mutation Edge
			for ( EdgeMutation=ForwardMutationIntrons; EdgeMutation!=null; PrevMutation=EdgeMutation, EdgeMutation=EdgeMutation.Next ){
				if (EdgeMutation.LinkTo == LinkedExon){
					if (PrevMutation != null){
						PrevMutation.Next = EdgeMutation.Next;
					}else{
						ForwardMutationIntrons = EdgeMutation.Next;
					}
					break;
				}
			}
		}
		
		
		/**
		 * Splice-only form of RemoveForwardEdge: it drops the first forward splice edge to
		 * LinkedExon and leaves the other kinds in place.
		 */
		public void RemoveForwardSpliceEdge(MS2Exon LinkedExon){
			MS2SpliceEdge
				Edge,
				Prev = null;
			;
			
			// Forward Splice Edge
			for ( Edge=ForwardSpliceIntrons; Edge!=null; Prev=Edge, Edge=Edge.Next ){
				if (Edge.LinkTo == LinkedExon){
					if (Prev != null){
						Prev.Next = Edge.Next;
					}else{
						ForwardSpliceIntrons = Edge.Next;
					}
					break;
				}
			}			
			
		}
		
		
		/**
		 * Moves DeadExon's outgoing splice, deletion and insertion edges onto this exon before
		 * DeadExon is deleted. For each target, the method adds an edge of the same kind from this
		 * exon, drops the target's reverse edge back to DeadExon, and then empties DeadExon's
		 * forward list. A target that starts before this exon's End is refused by the link method,
		 * so it loses its edge to DeadExon without gaining one.
		 */
		public void ExonInheritForwardEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
			
			// Inherit splice edges
			for ( MS2SpliceEdge Edge = DeadExon.ForwardSpliceIntrons; Edge != null; Edge = Edge.Next ){
				// Each kind of edge is re-created with its own link method, so it keeps its kind.
				// RemoveBackwardEdge takes splice edges first, so each loop removes its own kind.
				this.LinkExonForward(Edge.LinkTo);
				Edge.LinkTo.RemoveBackwardEdge(DeadExon);
			}
			// Once this list is empty, DeleteMS2Exon finds no forward splice edges on DeadExon, so
			// it does not touch the targets just handed over.
			DeadExon.ForwardSpliceIntrons = null;
			
			
			// Inherit deletion edges 
			for ( MS2DeletionEdge Edge = DeadExon.ForwardDeletionIntrons; Edge != null; Edge = Edge.Next ){
				this.LinkDeletionExonForward(Edge.LinkTo);
				Edge.LinkTo.RemoveBackwardEdge(DeadExon);
			}
			DeadExon.ForwardDeletionIntrons = null;
			
			// Inherit insertion edges 
			for ( MS2InsertionEdge Edge = DeadExon.ForwardInsertionIntrons; Edge != null; Edge = Edge.Next ){
				this.LinkInsertionExonForward(Edge.LinkTo);
				Edge.LinkTo.RemoveBackwardEdge(DeadExon);
			}
			DeadExon.ForwardInsertionIntrons = null;
		}
		
		/**
		 * Copies DeadExon's incoming insertion edges: each upstream exon with an insertion edge
		 * into DeadExon also gets one into this exon. Nothing is removed, so DeadExon keeps its
		 * own edges.
		 */
		public void ExonInheritBackwardInsertionEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
		
				// Inherit insertion edges 
			for ( MS2InsertionEdge Edge = DeadExon.ReverseInsertionIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkInsertionExonForward(this);
			}		
		}
		
		/**
		 * Mutation-edge form of ExonInheritBackwardInsertionEdges; the upstream exons keep their
		 * edges to DeadExon as well.
		 */
		public void ExonInheritBackwardMutationEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
		
				// Inherit mutation edges 
			for ( MS2MutationEdge Edge = DeadExon.ReverseMutationIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkMutationExonForward(this);
			}		
		}
		
		
		/**
		 * Moves the incoming edges of all four kinds from DeadExon to this exon. Each upstream
		 * exon gains an edge of the same kind to this exon, RemoveForwardEdge drops its forward
		 * edges to DeadExon, and DeadExon's reverse lists are then cleared.
		 */
		public void ExonInheritBackwardEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
			
			// Both exons must start at the same base, and the split methods always build this exon
			// from DeadExon's Start. For example, [100,150) may take the incoming edges of
			// [100,300), while [120,300) may not.
			if (this.Start != DeadExon.Start){
				System.err.println("ERROR: Exon starting at "+this.Start+" cannot inherit edges from "+DeadExon.Start);
				return;
			}

			// Inherit splice edges 
			for ( MS2SpliceEdge Edge = DeadExon.ReverseSpliceIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkExonForward(this);
				// RemoveForwardEdge clears up to one edge of each kind. An upstream exon holding
				// both a splice and a deletion edge to DeadExon therefore loses both in this first
				// loop, and gets its deletion edge back in the deletion loop below.
				Edge.LinkTo.RemoveForwardEdge(DeadExon);
			}
			DeadExon.ReverseSpliceIntrons = null;

			
			// Inherit deletion edges 
			for ( MS2DeletionEdge Edge = DeadExon.ReverseDeletionIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkDeletionExonForward(this);
				Edge.LinkTo.RemoveForwardEdge(DeadExon);
			}
			DeadExon.ReverseDeletionIntrons = null;
			
			
				// Inherit insertion edges 
			for ( MS2InsertionEdge Edge = DeadExon.ReverseInsertionIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkInsertionExonForward(this);
				Edge.LinkTo.RemoveForwardEdge(DeadExon);
			}
			DeadExon.ReverseInsertionIntrons = null;
			
			// Inherit mutation edges
			for ( MS2MutationEdge Edge = DeadExon.ReverseMutationIntrons; Edge != null; Edge = Edge.Next ){
				Edge.LinkTo.LinkMutationExonForward(this);
				Edge.LinkTo.RemoveForwardEdge(DeadExon);
			}
			DeadExon.ReverseMutationIntrons = null;
			
			
		}
		
		/**
		 * Copies DeadExon's outgoing insertion edges onto this exon without removing them, so the
		 * targets stay reachable from both exons.
		 */
		public void ExonInheritForwardInsertionEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
			
				// Inherit insertion edges 
			for ( MS2InsertionEdge Edge = DeadExon.ForwardInsertionIntrons; Edge != null; Edge = Edge.Next ){
				this.LinkInsertionExonForward(Edge.LinkTo);
			}
		}

		/**
		 * Mutation-edge form of the forward copy; DeadExon keeps its outgoing mutation edges.
		 */
		public void ExonInheritForwardMutationEdges(MS2Exon DeadExon){
			boolean
				LocalDebug = false
			;
			
				// Inherit mutation edges 
			for ( MS2MutationEdge Edge = DeadExon.ForwardMutationIntrons; Edge != null; Edge = Edge.Next ){
				this.LinkMutationExonForward(Edge.LinkTo);
			}
		}
		
		
		/**
		 * Prints the range and, when Full is set, the name, sequence, strand and splice edges;
		 * edges of the other three kinds are not listed.
		 */
		public void DebugPrint(boolean Full){
			if (this.ParentGene != null){
				System.out.println("**----MS2Exon "+this.Index+" of "+this.ParentGene.GeneName+"----");
			}else{
				System.out.println("**----MS2Exon (No Parent)------");
			}
			System.out.println("["+this.Start + " - "+this.End+"] ");
			if (Full){
				System.out.println("SequenceName: "+this.SequenceName);
				System.out.println("Sequence: "+this.Sequence);
				System.out.println("Strand: "+this.Strand);
				
				System.out.println("Links to ...");
				for (MS2SpliceEdge Temp = ForwardSpliceIntrons; Temp != null; Temp = Temp.Next){
					Temp.DebugPrint();
				}
				System.out.println("Links from ...");
				for (MS2SpliceEdge Temp = ReverseSpliceIntrons; Temp != null; Temp = Temp.Next){
					Temp.DebugPrint();
				}
			}
		}
		
		/**
		 * Orders exons by sequence name, then strand, then Start, then End. For one sequence and
		 * strand, [100,200) comes before [100,250), which comes before [150,160). Two distinct
		 * objects with equal fields compare as 0, and the split and merge code relies on this to
		 * notice that the next list node is the exon it is about to delete.
		 */
		public int compareTo(Object arg0) {
			MS2Exon
				Other = (MS2Exon)arg0
			;
			
			if (this == Other)
				return 0;
			
			if (this.SequenceName.compareTo( Other.SequenceName ) < 0)
				return -1;
			if (this.SequenceName.compareTo( Other.SequenceName ) > 0)
				return 1;
			
			if (this.Strand < Other.Strand)
				return -1;
			if (this.Strand > Other.Strand)
				return 1;
			
			if (this.Start < Other.Start)
				return -1;
			if (this.Start > Other.Start)
				return 1;
			
			
			if (this.End < Other.End)
				return -1;
			if (this.End > Other.End)
				return 1;
			
			return 0;
		}
	}
	
	/**
	 * Edge between two exons. LinkFrom is the exon whose list holds the edge and LinkTo is the
	 * other end, so in a forward list LinkTo is downstream and in a reverse list it is upstream;
	 * Next chains the edges of one list.
	 */
	public class MS2SpliceEdge{
		public MS2Exon LinkTo;
		public MS2Exon LinkFrom;
		public MS2SpliceEdge Next;
		
		public MS2SpliceEdge(MS2Exon Prev, MS2Exon Next){
			this.LinkFrom = Prev;
			this.LinkTo = Next;
		}

		public void DebugPrint(){
			// Exons get non-negative indices only during sorting, so before that this prints
			// nothing.
			if (this.LinkFrom.Index >= 0){
				System.out.println("----MS2SpliceEdge ["+this.LinkFrom.Index+" to "+this.LinkTo.Index+"]");
			}
		}
	}

	/**
	 * Same layout as MS2SpliceEdge for deletion junctions; the output writes these as
	 * LinkFromDeletion elements.
	 */
	public class MS2DeletionEdge{
		public MS2Exon LinkTo;
		public MS2Exon LinkFrom;
		public MS2DeletionEdge Next;
		
		public MS2DeletionEdge(MS2Exon Prev, MS2Exon Next){
			this.LinkFrom = Prev;
			this.LinkTo = Next;
		}
	}	
	
	/**
	 * Same layout for insertion links, written as LinkFromInsertion elements.
	 */
	public class MS2InsertionEdge{
		public MS2Exon LinkTo;
		public MS2Exon LinkFrom;
		public MS2InsertionEdge Next;
		
		public MS2InsertionEdge(MS2Exon Prev, MS2Exon Next){
			this.LinkFrom = Prev;
			this.LinkTo = Next;
		}
	}	
	
	/**
	 * Same layout for mutation links, written as LinkFromMutation elements.
	 */
	public class MS2MutationEdge{
		public MS2Exon LinkTo;
		public MS2Exon LinkFrom;
		public MS2MutationEdge Next;
		
		public MS2MutationEdge(MS2Exon Prev, MS2Exon Next){
			this.LinkFrom = Prev;
			this.LinkTo = Next;
		}
	}	
	
	
	/**
	 * A connected set of exons, written as one Gene element. ForwardFlag starts at -1 and takes
	 * the strand of the first exon added. GeneStart and GeneEnd track the lowest Start and highest
	 * End seen, and stay -1 until an exon arrives.
	 */
	public class MS2Gene{
		public ArrayList Exons;
		public MS2Gene Next;
		public String GeneName = "Unknown";
		public String SequenceName;
		public int ForwardFlag = -1;
		public ArrayList CrossReferences;
		
		public int GeneStart = -1;
		public int GeneEnd = -1;
		
		public MS2Gene(){
			Exons = new ArrayList();
			CrossReferences = new ArrayList();
		}
		
		public void DebugPrint(boolean Full){
			System.out.println("---MS2Gene "+this.GeneName + " on "+this.SequenceName+", ForwardFlag: "+this.ForwardFlag);
			System.out.println("TotalExons: "+this.Exons.size());
			
			if (Full){
				for (int i=0; this.Exons!=null && i < this.Exons.size(); i++){
					((MS2Exon) this.Exons.get(i)).DebugPrint(true);
				}
			}
		}
		
		/**
		 * Adds Exon and, by recursion, every exon reachable through splice edges in either
		 * direction. The ParentGene check ends the recursion at exons already grouped, so cycles
		 * terminate. The span bounds are updated after the recursive calls return, and deep chains
		 * recurse once per exon.
		 */
		public void AddExonToGene(MS2Exon Exon){
			boolean
				LocalDebug = false
			;
			
			if (Exon.ParentGene != null){
				if (LocalDebug){
					System.out.println("This exon already has a gene: "+Exon.ParentGene.GeneName);
					Utils.WaitForEnter();
				}
				return;
			}
			
			if (this.ForwardFlag == -1){
				this.ForwardFlag = Exon.Strand;
				if (LocalDebug){
					System.out.println("This gene now has a strand!!! = "+ForwardFlag);
				}
			}
			
			// Add to gene
			Exon.ParentGene = this;
			this.Exons.add(Exon);
			
			// Recurse on forward exons
			for ( MS2SpliceEdge Edge = Exon.ForwardSpliceIntrons; Edge != null; Edge = Edge.Next ){
				AddExonToGene(Edge.LinkTo);
			}
			
			// Recurse on reverse exons
			for ( MS2SpliceEdge Edge = Exon.ReverseSpliceIntrons; Edge != null; Edge = Edge.Next ){
				AddExonToGene(Edge.LinkTo);
			}
		
			if (this.GeneStart == -1 || Exon.Start < this.GeneStart){
				this.GeneStart = Exon.Start;
			}
			if (Exon.End > this.GeneEnd){
				this.GeneEnd = Exon.End;
			}
		}
		
		/**
		 * Adds a single exon with the same bookkeeping and leaves the traversal to the caller;
		 * GroupExonsIntoGenes drives it with its own queue. With exons [100,200) then [50,80),
		 * GeneStart goes from 100 to 50 while GeneEnd stays 200; an insertion exon's negative End
		 * never raises GeneEnd.
		 */
		public void AddSingleExonToGene(MS2Exon Exon){
			boolean
				LocalDebug = false
			;
			
			if (Exon.ParentGene != null){
				if (LocalDebug){
					System.out.println("This exon already has a gene: "+Exon.ParentGene.GeneName);
					Utils.WaitForEnter();
				}
				return;
			}
			
			// The first exon added fixes the gene's strand. Later exons with a different strand do
			// not change it, and sorting and output follow this value.
			if (this.ForwardFlag == -1){
				this.ForwardFlag = Exon.Strand;
				if (LocalDebug){
					System.out.println("This gene now has a strand!!! = "+ForwardFlag);
				}
			}
			
			// Add to gene
			Exon.ParentGene = this;
			this.Exons.add(Exon);
			
			if (this.GeneStart == -1 || Exon.Start < this.GeneStart){
				this.GeneStart = Exon.Start;
			}
			if (Exon.End > this.GeneEnd){
				this.GeneEnd = Exon.End;
			}
		}	
		
	}
	
	// Variables
	public  FileWriter OutputFile = null;
	/**
	 * Input paths. A constructor fills either the GFF array or the splice info array, plus
	 * optionally the VCF array, and leaves the rest null.
	 */
	public  String[] GFFFiles;
	public String[] SpliceInfoFiles;
	public String[] VCFFiles;
	public String[] DeletionInfoFiles;
	public String[] InsertionInfoFiles;
	/**
	 * Path of an earlier database that Update reads; main sets it from -u.
	 */
	public String UpdateMS2DBFile;
	
	/**
	 * Maps BuildHashKey strings to exons so each distinct interval has one node. It is rebuilt at
	 * the start of each pass and emptied by ClearBuilder.
	 */
	public Hashtable ExonHash;
	
	/**
	 * Head and tail of the doubly linked list of the pass's exons, in creation order. Pieces added
	 * during splitting go to the tail, so loops walking the list reach them later.
	 */
	public MS2Exon FirstExon;
	public MS2Exon LastExon;
	
	/**
	 * Singly linked list of genes built by GroupExonsIntoGenes, in the order their seed exons
	 * appear in the exon list.
	 */
	public MS2Gene FirstMS2Gene;
	public MS2Gene LastMS2Gene;
	
	/**
	 * Feature types accepted from the GFF feature column, matched case-insensitively; main sets
	 * them from -t, or to CDS and match when -t is absent.
	 */
	public String intervalTypes[] = null;
	int ExonCount = 0;
	int GeneCount = 0;
	/**
	 * Numbers generated gene names. Unlike GeneCount, neither clear method resets it, so names
	 * stay unique across both strand passes in one file.
	 */
	int GeneIndex = 0;
	/**
	 * Last exon linked for the current transcript; null means the next GFF line starts a new
	 * chain.
	 */
	public MS2Exon PrevExon = null;
	public String CurrFileName = "";

	
	/**
	 * Echoes the sequence file and the genetic code name, using codonTable as the index that main
	 * validated.
	 */
	private void printParams() {
		System.out.println("PARAMS:");
		System.out.println("FASTA file: " + TrieFile);
		System.out.println("Genetic code: " + Utils.dnaCodeNames[codonTable]);
	}
	
	/**
	 * Builds the key used to hash exons by sequence name, coordinates and strand
	 */
	private String BuildHashKey(MS2Exon Exon){
		return Exon.SequenceName + "@" + Exon.Start + "@" + Exon.End + "@" + Exon.Strand;
	}
	
	
	/**
	 * Key format shared by both overloads: chr1, 99, 200 and strand 1 give "chr1@99@200@1".
	 * DeleteMS2Exon rebuilds the key from the exon's current fields to remove it, so removal finds
	 * the entry only while the exon still has the coordinates it was stored under.
	 */
	String BuildHashKey(String SequenceName, int Start, int End, int Strand){
		return SequenceName + "@" + Start + "@" + End + "@" + Strand;
	}
	
	
	/**
	 * Recognises bare chromosome numbers: "7" parses and becomes "chr7" in the callers, while
	 * "chr7" and "7a" fail to parse and stay as they are.
	 */
	public static boolean isInteger( String input )  
	{  
		try  
		{  
			Integer.parseInt( input );  
			return true;  
			} catch( NumberFormatException e){return false;}  
	}
	
	
	/**
	 * Appends at the tail and sets Prev so DeleteMS2Exon can unlink in constant time; the first
	 * exon becomes both head and tail.
	 */
	public void AddMS2Exon(MS2Exon Exon){
		boolean LocalDebug = false;
		if (this.FirstExon == null){
			this.FirstExon = Exon;
			if (LocalDebug) System.out.println("This is teh first exon!!");
		}else{
			this.LastExon.Next = Exon;
			Exon.Prev = this.LastExon;
			if (LocalDebug) System.out.println("This is the new last exon!!");
		}
		
		this.LastExon = Exon;
		this.ExonCount ++;
		if (LocalDebug) Utils.WaitForEnter();
	}
	
	/**
	 * Returns the exon already stored under the same name, coordinates and strand, or else
	 * creates, stores and appends a new one. Reusing the node makes edges from separate input
	 * lines meet on one exon, and lets the split methods reuse a piece that already exists.
	 */
	public MS2Exon HashExon(int Start, int End, String SequenceName, int Strand){
		String
			HashValue = BuildHashKey(SequenceName, Start, End, Strand);
		MS2Exon
			Exon;
		;
		
		if (this.ExonHash.containsKey(HashValue)){
			if (Debug) System.out.println("We've already created this exon ["+Start+"-"+End+"]"+" on "+SequenceName +" on strand "+Strand);
			return (MS2Exon)this.ExonHash.get(HashValue);
		}
		
		Exon = new MS2Exon(Start, End, SequenceName, Strand);
		
		this.ExonHash.put(HashValue, Exon);
		AddMS2Exon(Exon);
		return Exon;
	}
	
	/**
	 * Same lookup, with an Index given to newly made exons; a hit returns the stored exon with its
	 * Index unchanged.
	 */
	public MS2Exon HashExon(int Start, int End, String SequenceName, int Strand, int index){
		String
			HashValue = BuildHashKey(SequenceName, Start, End, Strand);
		MS2Exon
			Exon;
		;
		
		if (this.ExonHash.containsKey(HashValue)){
			if (Debug) System.out.println("We've already created this exon ["+Start+"-"+End+"]"+" on "+SequenceName +" on strand "+Strand);
			return (MS2Exon)this.ExonHash.get(HashValue);
		}
		
		Exon = new MS2Exon(Start, End, SequenceName, Strand, index);
		
		this.ExonHash.put(HashValue, Exon);
		AddMS2Exon(Exon);
		return Exon;
	}
	
	/**
	 * Parses one GFF line and links its exon to the previous exon of the same transcript. It
	 * returns -1 for a skipped or rejected line, 0 for a line with fewer than nine tab-separated
	 * columns, and 1 once the exon is stored; ParseGFFFiles ignores the result.
	 */
	public int HandleGFFFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		
		String[]
		             Bits = LineBuffer.split("\t");
		if ( Bits.length < 9 ) 
			return 0;
		String
			SeqName = Bits[GFFFile.GFFColumns.SequenceName];
		// Bare chromosome names get a "chr" prefix, so "1", "X" and "Y" become "chr1", "chrX" and
		// "chrY" and match sequence names written that way.
		if(isInteger(SeqName) || "X".equals(SeqName) || "Y".equals(SeqName)){
			SeqName = "chr"+SeqName;
		}
		
		String
			DatabaseName = Bits[GFFFile.GFFColumns.Source];
		
		String IntervalType = Bits[GFFFile.GFFColumns.FeatureType];
		// Only lines whose feature type is in intervalTypes are kept; with the default list, a CDS
		// or match line passes and a gene line returns -1.
		if (! Utils.MatchesAnyCaseInsensitive(IntervalType, this.intervalTypes)){
			return -1;
		}
		
		int
			Start = 0,
			End = 0
		;
		
		String GeneName;
		
		// GFF coordinates are 1-based and inclusive, so a line spanning 100 to 200 becomes Start
		// 99 and End 200, the half-open range used throughout.
		Start = Integer.parseInt( Bits[GFFFile.GFFColumns.Start] ) - 1;
		End = Integer.parseInt( Bits[GFFFile.GFFColumns.End] );
		
		int Strand = GFFFile.ParseStrand(Bits[GFFFile.GFFColumns.Strand]);
		
		// A strand parsed as negative is taken as this pass's strand, so such a line is accepted
		// in both passes; any other strand is accepted only in its own pass.
		if (Strand < 0){
			Strand = this.ForwardFlag;
		}
		if (Strand != this.ForwardFlag){
			return -1;
		}
		
		// Extract the current gene name from the notes
		String Notes = Bits[GFFFile.GFFColumns.Attributes];
		String[]
	         NoteElements = Notes.split(";");
		
		// Get parent gene - this links exons from the same 
		// transcript
		GeneName = null;
		// Attributes are split on ';' and then on '='. The first key containing "parent", in any
		// case, wins, and quotes are stripped, so Parent="tx1" gives tx1.
		for (int i = 0; i < NoteElements.length; i++){
			String[]
			     Bits2 = NoteElements[i].split("=");
			if (Bits2[0].toLowerCase().indexOf("parent")>=0){
				GeneName = Bits2[1].replaceAll("\"", "");	
				break;
			}
		}		
		
		// If there is no parent gene, then there may be an id
		if (GeneName == null){		
			for (int i = 0; i < NoteElements.length; i++){
				String[]
				     Bits2 = NoteElements[i].split("=");
				// This fallback matches any key containing "id", such as ID or gene_id, and takes
				// the first one.
				if (Bits2[0].toLowerCase().indexOf("id")>=0){
					GeneName = Bits2[1].replaceAll("\"", "");	
					break;
				}
			}		
		}
		
		// If no identifier was found, then just make up our own
		if ( GeneName == null )
			GeneName = SeqName;
		
		// Exons are linked only within one transcript, so a new name starts a new chain
		if (this.CurrMS2GeneForParsing == null || !GeneName.equals(this.CurrMS2GeneForParsing.GeneName)){
			// This MS2Gene only holds the name for the comparison above; the genes written out are
			// built later by GroupExonsIntoGenes from how the graph is connected.
			this.CurrMS2GeneForParsing = NewMS2Gene();
			this.CurrMS2GeneForParsing.GeneName = GeneName;
			this.PrevExon = null;
		}
		
		// Because the exon is hashed first, a line repeating an interval from another transcript
		// reuses that exon, and the two transcripts then fall into one connected component.
		MS2Exon Exon = HashExon(Start, End, SeqName, Strand);
		if (this.PrevExon != null){			
			// Check whether the gff file interval is disjoint from the previous exon
			if ( Utils.HasOverlap(Exon.Start, Exon.End, this.PrevExon.Start, this.PrevExon.End) ){
				// An overlapping pair returns before PrevExon moves, so the transcript's next line
				// links to the exon before this one; the rejected exon itself stays in the hash
				// and the list.
				System.err.println("ERROR: Exon ["+Exon.Start+"-"+Exon.End+"] "+"overlaps previous exon ["+this.PrevExon.Start+"-"+this.PrevExon.End+"]");
				System.err.println( LineBuffer );
				return -1;
			}else{
				// The previous exon is before the current exon
				//   and that it is on the same strand
				if (this.PrevExon.Start < Exon.Start){
					// Edges always run from the lower Start to the higher, so a transcript listed
					// as [500,600) then [100,200) still gets an edge from [100,200) to [500,600).
					this.PrevExon.LinkExonForward(Exon);
				}
				// The current exon is before the previous exon
				//   but that it is on the same strand
				else{
					Exon.LinkExonForward(this.PrevExon);					
				}
			}	
		}
		
		this.PrevExon = Exon;
		return 1;
	}
	
	/** Add a method to deal with the junction file (in SAM file format)*/
	public int HandleSpliceInfoFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		// Reads one junction line: column 0 is the chromosome, columns 1 and 2 are the junction's
		// 1-based first position and its end, and column 4 is the strand. Each side becomes a
		// 90-base exon that meets the junction, and the two are linked by a splice edge.
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		String[]
		         Bits = LineBuffer.split("\t");
		String   ChrName  = Bits[0];
		
		if(isInteger(ChrName) || "X".equals(ChrName) || "Y".equals(ChrName)){
			ChrName = "chr" + ChrName;
		}
		
		int JunctionStart = -1;
		int JunctionEnd =  -1;
		int Strand;
		MS2Exon
		    	Exon1,
		    	Exon2;
		
		
		// For the columns "chr1 1000 2000", JunctionStart becomes 999 and JunctionEnd 2000, giving
		// flanks [909,999) and [2000,2090).
		JunctionStart = Integer.parseInt(Bits[1]) - 1;
		JunctionEnd = Integer.parseInt(Bits[2]);
		
		Strand = GFFFile.ParseStrand(Bits[4]);
		
		if (Strand < 0){
			Strand = this.ForwardFlag;
		}
		if (Strand != this.ForwardFlag){
			return -1;
		}
		
		// The flanks go through HashExon, so junctions sharing a donor or acceptor share a flank
		// exon. Flanks from nearby junctions that overlap are cut apart later by
		// SplitOverlappingExons.
		Exon1 = HashExon(JunctionStart - 90, JunctionStart, ChrName, Strand);
		Exon2 = HashExon(JunctionEnd, JunctionEnd + 90, ChrName, Strand);

        Exon1.LinkExonForward(Exon2);
		
		return 1;
	}

	
	/**
	 * Uses the same columns and 90-base flanks as the junction handler, but joins the two flanks
	 * with a deletion edge. Output and grouping treat that edge separately from any splice edge
	 * between the same exons.
	 */
	public int HandleDeletionInfoFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		String[]
		         Bits = LineBuffer.split("\t");
		String   ChrName  = Bits[0];
		
		if(isInteger(ChrName) || "X".equals(ChrName) || "Y".equals(ChrName)){
			ChrName = "chr" + ChrName;
		}
		
		int JunctionStart = -1;
		int JunctionEnd =  -1;
		int Strand;
		MS2Exon
		    	Exon1,
		    	Exon2;
		
		
		JunctionStart = Integer.parseInt(Bits[1]) - 1;
		JunctionEnd = Integer.parseInt(Bits[2]);
		
		Strand = GFFFile.ParseStrand(Bits[4]);
		
		if (Strand < 0){
			Strand = this.ForwardFlag;
		}
		if (Strand != this.ForwardFlag){
			return -1;
		}
		
		Exon1 = HashExon(JunctionStart - 90, JunctionStart, ChrName, Strand);
		Exon2 = HashExon(JunctionEnd, JunctionEnd + 90, ChrName, Strand);

        Exon1.LinkDeletionExonForward(Exon2);
		
		return 1;
	}
	
	
	/**
	 * Reads an insertion line: column 1 is the 1-based position, column 2 the inserted bases and
	 * column 4 the strand. Nothing is added to the graph yet; the record waits in the queue until
	 * SplitOverlappingInsertions places it against the final exons.
	 */
	public int HandleInsertionInfoFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		String[]
		         Bits = LineBuffer.split("\t");
		String   ChrName  = Bits[0];
		
		if(isInteger(ChrName) || "X".equals(ChrName) || "Y".equals(ChrName)){
			ChrName = "chr" + ChrName;
		}
		
		int Coordinate = -1;
		String InsertionString = "";
		int InsertionLen = 0;
		int Strand;
		
		
		// Position 501 with "TTA" gives Coordinate 500 and InsertionLen 3.
		Coordinate = Integer.parseInt(Bits[1]) - 1;
		InsertionString = Bits[2];
		InsertionLen = Bits[2].length();
		
		Strand = GFFFile.ParseStrand(Bits[4]);
		
		if (Strand < 0){
			Strand = this.ForwardFlag;
		}
		if (Strand != this.ForwardFlag){
			return -1;
		}
		
		AddInsertionExon(Coordinate,ChrName,InsertionLen,InsertionString,Strand);
		
		return 1;
	}
	
	/**
	 * Reads a mutation line: columns 1 and 2 give the replaced span, column 3 the replacement
	 * bases and column 4 the strand. As with insertions, the record is only queued here.
	 */
	public int HandleMutationInfoFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		String[]
		         Bits = LineBuffer.split("\t");
		String   ChrName  = Bits[0];
		
		if(isInteger(ChrName) || "X".equals(ChrName) || "Y".equals(ChrName)){
			ChrName = "chr" + ChrName;
		}
		
		int Start = -1;
		int End = -1;
		
		String MutationString = "";
		int MutationLen = 0;
		int Strand;
		
		
		// Columns 101, 102 and "T" give the half-open span [100,102), replaced by one base.
		Start = Integer.parseInt(Bits[1]) - 1;
		End = Integer.parseInt(Bits[2]);
		
		MutationString = Bits[3];
		MutationLen = Bits[3].length();
		
		Strand = GFFFile.ParseStrand(Bits[4]);
		
		if (Strand < 0){
			Strand = this.ForwardFlag;
		}
		if (Strand != this.ForwardFlag){
			return -1;
		}
		AddMutationExon(Start, End, ChrName,MutationLen,MutationString,Strand);
		
		return 1;
	}
	
	
	/**
	 * Turns one VCF data line into a mutation record for the current pass. The strand is never
	 * read from the line, so each record is queued once in each pass, with its string matched to
	 * that pass's strand.
	 */
	public int HandleVCFFileLine(int LineNumber, int FilePos, String LineBuffer, String DesiredSeqName){
		LineBuffer = LineBuffer.trim();
		
		// Ignore multiline lines
		if (LineBuffer.startsWith("[(")) return -1;
		String[]
		         Bits = LineBuffer.split("\t");
		String   ChrName  = Bits[0];
		
		if(isInteger(ChrName) || "X".equals(ChrName) || "Y".equals(ChrName)){
			ChrName = "chr" + ChrName;
		}
		
		int Strand;
		
		Strand = this.ForwardFlag;
		
		// VCF columns CHROM, POS (1-based), ID, REF and ALT. The alleles read on the forward
		// strand, so the reverse pass takes ALT reverse-complemented, like its exons.
		int Start = Integer.parseInt(Bits[1]) - 1;
		String Alt = Bits[4];
		if (Strand != 1){
			Alt = Utils.ReverseComplement(Alt);
		}
		// End covers the REF allele: POS 101, REF "AC" and ALT "G" give [100,102) replaced by "G"
		// in the forward pass and by "C" in the reverse pass.
		AddMutationExon(Start, Start + Bits[3].length(), ChrName, Alt.length(), Alt, Strand);
		
		return 1;
	}
	
	
	/**
	 * Feeds every non-blank, non-comment line of each GFF file to HandleGFFFileLine. A file that
	 * cannot be opened is reported and skipped, and a read error ends that file. SeqName is passed
	 * to the handler unchanged.
	 */
	public void ParseGFFFiles(String SeqName){
		BufferedReader
		Buf = null;
		
		// Reset our parsing context
		CurrFileName = "";
		
		// Parse through all the GFF files
		for (int i = 0; i < this.GFFFiles.length; i++){
			String 
			Line = null;
			try {
				Buf = new BufferedReader(new FileReader(this.GFFFiles[i]));
				Line = Buf.readLine();				
			} catch (IOException E){
				E.printStackTrace();
				continue;
			}
			// CurrMS2GeneForParsing is kept across files. If a file opens with the same transcript
			// name that ended the previous one, no new gene holder is made, but PrevExon is
			// already null, so nothing links across files.
			CurrFileName = this.GFFFiles[i];
			// Each file starts a new chain, so two files are never linked
			PrevExon = null;
			
			// Parse all lines in the GFF file
			int LineNumber = 0;
			int FilePos = 0;
			while (Line != null){
				Line = Line.trim();
				
				// Skip blank and comment lines
				if (Line.length() == 0 || Line.charAt(0) == '#'){
					try {
						Line = Buf.readLine();
					} catch (IOException E){
						E.printStackTrace();
						break;
					}
					continue;
				}
				
				// Handle line
				HandleGFFFileLine(LineNumber, FilePos, Line, SeqName);
				
				// Update counters
				LineNumber++;
				// FilePos adds up trimmed line lengths without line breaks, so it counts content
				// characters, not byte offsets.
				FilePos += Line.length();
				
				// Read the next line
				try {
					Line = Buf.readLine();
				} catch (IOException E){
					E.printStackTrace();
					break;
				}
				
			}
			
			// Close the current file
			try {
				Buf.close();
			} catch (IOException E){
				E.printStackTrace();
			}
		}
	}
	
	
	/**
	*  Parse the SAM info files
	*/
	public void ParseSAMInfoFiles(String SeqName){
		// Reads info files that are divided into sections by header lines starting with #Splice,
		// #Insertion, #Deletion and #Mutation, and sends each data line to the handler for the
		// current section. ParseFlag is set outside the file loop, so a file with no headers
		// continues the section in which the previous file ended. Lines before the first header of
		// the first file are skipped.
		BufferedReader
			 Buf = null;
		
		// Reset our parsing context
		PrevExon = null;
		CurrFileName = "";
		int ParseFlag = -1;
		// Parse through all the SAMInfo files
		for (int i = 0; i < this.SpliceInfoFiles.length; i++){
			String 
			   Line = null;
			try {
				Buf = new BufferedReader(new FileReader(this.SpliceInfoFiles[i]));
				Line = Buf.readLine();				
			} catch (IOException E){
				E.printStackTrace();
				continue;
			}
			CurrFileName = this.SpliceInfoFiles[i];
			
			// Parse all lines in the SAM info file
			int LineNumber = 0;
			int FilePos = 0;
			while (Line != null){
				Line = Line.trim();
				String[] Bits=Line.split("\t");
				// Outside the #Mutation section, whose fourth column is the mutation string, skip
				// lines whose fourth column has fewer than two comma-separated entries
				if((ParseFlag != 3) && (Bits.length>3) && Bits[3].split(",").length<2){
					try {
						Line = Buf.readLine();
					} catch (IOException E){
						E.printStackTrace();
						break;
					}
				continue;
				}
				
				
				// A header only switches ParseFlag; the header line itself starts with '#' and is
				// dropped by the blank and comment check below. After "#Deletion", for example,
				// the following lines go to HandleDeletionInfoFileLine until another header
				// appears.
				if(Line.startsWith("#Splice")){
					ParseFlag=0;
				}else if(Line.startsWith("#Insertion")){
					ParseFlag=1;
				}else if(Line.startsWith("#Deletion")){
					ParseFlag=2;
				}else if(Line.startsWith("#Mutation")){
					ParseFlag=3;
				}
				
				// -1 means no section header has been seen yet.
				if (ParseFlag == -1){
					// Read the next line
					try {
						Line = Buf.readLine();
					} catch (IOException E){
						E.printStackTrace();
						break;
					}
					continue;
				}
				
				// Skip blank and comment lines
				if (Line.length() == 0 || Line.charAt(0) == '#'){
					try {
						Line = Buf.readLine();
					} catch (IOException E){
						E.printStackTrace();
						break;
					}
					continue;
				}
				
				// Handle line
				if(ParseFlag == 0){
					HandleSpliceInfoFileLine(LineNumber, FilePos, Line, SeqName);
				}
				if(ParseFlag == 1){
					HandleInsertionInfoFileLine(LineNumber, FilePos, Line, SeqName);
				}
				if(ParseFlag == 2){
					HandleDeletionInfoFileLine(LineNumber, FilePos, Line, SeqName);
				}
				if(ParseFlag == 3){
					HandleMutationInfoFileLine(LineNumber, FilePos, Line, SeqName);
				}
				// Update counters
				LineNumber++;
				FilePos += Line.length();
				
				// Read the next line
				try {
					Line = Buf.readLine();
				} catch (IOException E){
					E.printStackTrace();
					break;
				}
				
			}
			
			// Close the current file
			try {
				Buf.close();
			} catch (IOException E){
				E.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Feeds each data line of every VCF file to HandleVCFFileLine; meta lines and the column
	 * header line start with '#' and are skipped.
	 */
	public void ParseVCFFiles(String SeqName){
		BufferedReader
			 Buf = null;
		
		// Reset our parsing context
		CurrFileName = "";
		
		// Parse through all the VCF files
		for (int i = 0; i < this.VCFFiles.length; i++){
			String 
			   Line = null;
			try {
				Buf = new BufferedReader(new FileReader(this.VCFFiles[i]));
				Line = Buf.readLine();				
			} catch (IOException E){
				E.printStackTrace();
				continue;
			}
			CurrFileName = this.VCFFiles[i];
			
			// Parse all lines in the VCF file
			int LineNumber = 0;
			int FilePos = 0;
			while (Line != null){
				Line = Line.trim();
				
				// Skip blank and comment lines
				if (Line.length() == 0 || Line.charAt(0) == '#'){
					try {
						Line = Buf.readLine();
					} catch (IOException E){
						E.printStackTrace();
						break;
					}
					continue;
				}
				
				// Handle line
				HandleVCFFileLine(LineNumber, FilePos, Line, SeqName);
				
				// Update counters
				FilePos += Line.length();
				
				// Read the next line
				try {
					Line = Buf.readLine();
				} catch (IOException E){
					E.printStackTrace();
					break;
				}
				
			}
			
			// Close the current file
			try {
				Buf.close();
			} catch (IOException E){
				E.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Removes an exon from the hash, the exon list and its neighbours' splice edges, and lowers
	 * ExonCount. Only splice edges are detached here, so callers move or clear the other kinds
	 * first through the inherit methods.
	 */
	public void DeleteMS2Exon(MS2Exon Exon){
		boolean
			LocalDebug = false
		;
		String
		    HashValue = BuildHashKey(Exon);
		;
		
		// Removal uses the key rebuilt from the exon's current fields, as described at
		// BuildHashKey.
		this.ExonHash.remove(HashValue);
		
		// Remove from exon linked list
		if (Exon == this.FirstExon){
			if (LocalDebug) System.out.println("This is the first exon!!");
			// Head and tail are moved before the neighbour links are rewired, while Exon.Next and
			// Exon.Prev are still intact; a one-element list ends with both set to null.
			this.FirstExon = this.FirstExon.Next;
		}
		if (Exon == this.LastExon){
			if (LocalDebug) System.out.println("This is the last exon!!");
			this.LastExon = this.LastExon.Prev;
		}
		if (Exon.Next != null){
			Exon.Next.Prev = Exon.Prev;
		}				
		if (Exon.Prev != null){
			Exon.Prev.Next = Exon.Next;
		}
		Exon.Prev = null;
		Exon.Next = null;
		
		// Unlink from all exons
		if (LocalDebug){
			if (Exon.ForwardSpliceIntrons != null){
				System.out.println("We still have forward exons!!");
			}
			if (Exon.ReverseSpliceIntrons != null){
				System.out.println("We still have reverse exons!!");
			}
			Utils.WaitForEnter();
		}
		MS2SpliceEdge
			E;
		;
		// For each downstream neighbour, the mirror reverse edge is dropped through
		// RemoveBackwardEdge. For each upstream neighbour, RemoveForwardEdge drops its forward
		// edges to this exon, up to one of each kind.
		for (E = Exon.ForwardSpliceIntrons; E != null; E = E.Next){
			if (LocalDebug) E.LinkTo.DebugPrint(true);
			E.LinkTo.RemoveBackwardEdge(Exon);
			if (LocalDebug){
				E.LinkTo.DebugPrint(true);
				Utils.WaitForEnter();
			}
		}
		for (E = Exon.ReverseSpliceIntrons; E != null; E = E.Next){
			E.LinkTo.RemoveForwardEdge(Exon);
		}
		Exon.ReverseSpliceIntrons = null;
		Exon.ForwardSpliceIntrons = null;
		
		this.ExonCount --;
	}
	
	
	/**
	 * Replaces each pair of overlapping exons on the same sequence and strand with non-overlapping
	 * pieces. Incoming edges move to the piece that starts where the old exon started, and
	 * outgoing edges move to the piece that ends where it ended. The pieces come from HashExon and
	 * join the list tail, so the outer loop later tests them too and may split them again. The
	 * cost is quadratic in the number of exons.
	 */
	public void SplitOverlappingExons(){
		boolean
			LocalDebug = Debug
		;
		
		MS2Exon
			ExonA,
			ExonB,
			Exon1,
			Exon2,
			Exon3,
			NextExonA = null,
			NextExonB = null
		;
		
		
		// NextExonA is held outside the list links because the inner loop may delete ExonA or the
		// node after it.
		for (ExonA = this.FirstExon; ExonA != null; ExonA = NextExonA){
			NextExonA = ExonA.Next;
			ExonB = ExonA.Next;
			
			// Try to split this exon with all other exons
			while (ExonB != null){
				NextExonB = ExonB.Next;
				
				// Exons on other strands or other sequences never split each other.
				if (ExonA.Strand != ExonB.Strand){
					ExonB = ExonB.Next;
					continue;
				}
				if ( ! Utils.HasOverlap(ExonA.Start, ExonA.End, ExonB.Start, ExonB.End) ){
					ExonB = ExonB.Next;
					continue;
				}
				
				if ( ExonA.SequenceName.compareTo( ExonB.SequenceName ) != 0){
					ExonB = ExonB.Next;
					continue;
				}
				if (LocalDebug) System.out.println("Considering our exon!!!");
				
				if (LocalDebug){
					System.out.println("Split overlapping exons...the following have overlap");
					ExonA.DebugPrint(true);
					ExonB.DebugPrint(true);
					Utils.WaitForEnter();
				}
				
				
				// Identical intervals: ExonA takes over all of ExonB's edges and ExonB is removed,
				// while ExonA stays and the scan goes on with ExonB's successor.
				if (ExonA.Start == ExonB.Start && ExonA.End == ExonB.End){
					ExonA.ExonInheritForwardEdges(ExonB);					
					ExonA.ExonInheritBackwardEdges(ExonB);					
					// DeleteMS2Exon sets ExonB's Next to null, so when the outer cursor is ExonB
					// it must step past it first; compareTo is 0 when NextExonA has ExonB's name,
					// strand and coordinates.
					if (NextExonA.compareTo( ExonB ) == 0){
						NextExonA = ExonB.Next;
					}
					NextExonB = ExonB.Next;
					DeleteMS2Exon(ExonB);
					ExonB = NextExonB;
					
					if (LocalDebug){
						System.out.println("No new exon");
						Utils.WaitForEnter();
					}
					continue;
				}

				// Same Start, A shorter than B
				else if (ExonA.Start == ExonB.Start){
					// A [100,200) and B [100,300): the piece [200,300) takes B's outgoing edges, A
					// takes B's incoming edges, B is deleted and A stays under test.
					if (ExonA.End <= ExonB.End){
						Exon1 = HashExon(ExonA.End, ExonB.End, ExonA.SequenceName, ExonA.Strand);
						Exon1.ExonInheritForwardEdges(ExonB);						
						ExonA.ExonInheritBackwardEdges(ExonB);						
						NextExonA = ExonA.Next;
						if (NextExonA.compareTo( ExonB ) == 0){
							NextExonA = ExonB.Next;
						}
						NextExonB = ExonB.Next;
						DeleteMS2Exon(ExonB);
						ExonB = NextExonB;
						
						
						if (LocalDebug){
							System.out.println("New Exon: ");
							Exon1.DebugPrint(true);
							System.out.println("Old Exon: ");
							ExonA.DebugPrint(true);
							Utils.WaitForEnter();
						}
						continue;
					}
					
					// Same Start, A longer than B
					else {
						// A [100,300) and B [100,200): the piece [200,300) takes A's outgoing
						// edges, B takes A's incoming edges, A is deleted and the inner loop ends.
						Exon1 = HashExon(ExonB.End, ExonA.End, ExonA.SequenceName, ExonA.Strand);
						Exon1.ExonInheritForwardEdges(ExonA);						
						ExonB.ExonInheritBackwardEdges(ExonA);						
						NextExonA = ExonA.Next;
						DeleteMS2Exon(ExonA);
						
						if (LocalDebug){
							System.out.println("New Exon: ");
							Exon1.DebugPrint(true);
							System.out.println("Old Exon: ");
							ExonB.DebugPrint(true);
							Utils.WaitForEnter();
						}
					}
				}
				
				// Same End, A shorter than B
				else if (ExonA.End == ExonB.End){
					// A [200,300) and B [100,300): the piece [100,200) takes B's incoming edges, A
					// takes B's outgoing edges, B is deleted and A stays.
					if (ExonA.Start >= ExonB.Start){
						Exon1 = HashExon(ExonB.Start, ExonA.Start, ExonA.SequenceName, ExonA.Strand);
						ExonA.ExonInheritForwardEdges(ExonB);						
						Exon1.ExonInheritBackwardEdges(ExonB);						
						NextExonA = ExonA.Next;
						if (NextExonA.compareTo( ExonB ) == 0){
							NextExonA = ExonB.Next;
						}
						NextExonB = ExonB.Next;
						DeleteMS2Exon(ExonB);
						ExonB = NextExonB;
						
						if (LocalDebug){
							System.out.println("New Exon: ");
							Exon1.DebugPrint(true);
							System.out.println("Old Exon: ");
							ExonA.DebugPrint(true);
							Utils.WaitForEnter();
						}
						continue;
					}
					
					// Same end, A longer than B
					else {
						// A [100,300) and B [200,300): the piece [100,200) takes A's incoming
						// edges, B takes A's outgoing edges, and A is deleted.
						Exon1 = HashExon(ExonA.Start, ExonB.Start, ExonA.SequenceName, ExonA.Strand);
						ExonB.ExonInheritForwardEdges(ExonA);						
						Exon1.ExonInheritBackwardEdges(ExonA);						
						NextExonA = ExonA.Next;
						DeleteMS2Exon(ExonA);
						
						if (LocalDebug){
							System.out.println("New Exon: ");
							Exon1.DebugPrint(true);
							System.out.println("Old Exon: ");
							ExonB.DebugPrint(true);
							Utils.WaitForEnter();
						}
					}
				}


				// No Shared Start or End (ExonA on left)
				else if ( (ExonA.Start < ExonB.Start) && (ExonA.End < ExonB.End) ){
					// A [100,300) and B [200,400) give [100,200), [200,300) and [300,400). The
					// first piece takes A's incoming edges, the middle one takes B's incoming and
					// A's outgoing edges, and the last takes B's outgoing edges. Both originals
					// are deleted, and the pieces are not joined to each other here.
					Exon1 = HashExon(ExonA.Start, ExonB.Start, ExonA.SequenceName, ExonA.Strand);
					Exon2 = HashExon(ExonB.Start, ExonA.End, ExonA.SequenceName, ExonA.Strand);
					Exon3 = HashExon(ExonA.End, ExonB.End, ExonA.SequenceName, ExonA.Strand);
					Exon1.ExonInheritBackwardEdges(ExonA);					
					Exon2.ExonInheritBackwardEdges(ExonB);					
					Exon2.ExonInheritForwardEdges(ExonA);					
					Exon3.ExonInheritForwardEdges(ExonB);					
					NextExonA = ExonA.Next;
					if (NextExonA.compareTo( ExonB ) == 0){
						NextExonA = ExonB.Next;
					}
					NextExonB = ExonB.Next;
					DeleteMS2Exon(ExonB);
					ExonB = NextExonB;
					DeleteMS2Exon(ExonA);
					
					if (LocalDebug){
						System.out.println("New Exons: ");
						Exon1.DebugPrint(true);
						Exon2.DebugPrint(true);
						Exon3.DebugPrint(true);
						Utils.WaitForEnter();
					}
				}
				
				// No Shared Start or End (ExonA contains ExonB)
				else if ( (ExonA.Start < ExonB.Start) && (ExonA.End > ExonB.End) ){
					// A [100,400) contains B [200,300): [100,200) takes A's incoming edges and
					// [300,400) takes A's outgoing edges, B stays as the middle, and A is deleted.
					Exon1 = HashExon(ExonA.Start, ExonB.Start, ExonA.SequenceName, ExonA.Strand);
					Exon2 = HashExon(ExonB.End, ExonA.End, ExonA.SequenceName, ExonA.Strand);
					Exon1.ExonInheritBackwardEdges(ExonA);					
					Exon2.ExonInheritForwardEdges(ExonA);					
					NextExonA = ExonA.Next;
					DeleteMS2Exon(ExonA);
					
					if (LocalDebug){
						System.out.println("New Exons: ");
						Exon1.DebugPrint(true);
						Exon2.DebugPrint(true);
						Utils.WaitForEnter();
					}
				}

				// No Shared Start or End (ExonB on left)
				else if (( (ExonA.Start > ExonB.Start) && (ExonA.End > ExonB.End) )){
					// A [200,400) and B [100,300): [100,200) takes B's incoming edges, [200,300)
					// takes A's incoming and B's outgoing edges, and [300,400) takes A's outgoing
					// edges; both originals are deleted.
					Exon1 = HashExon(ExonB.Start, ExonA.Start, ExonA.SequenceName, ExonA.Strand);
					Exon2 = HashExon(ExonA.Start, ExonB.End, ExonA.SequenceName, ExonA.Strand);
					Exon3 = HashExon(ExonB.End, ExonA.End, ExonA.SequenceName, ExonA.Strand);
					Exon1.ExonInheritBackwardEdges(ExonB);					
					Exon2.ExonInheritBackwardEdges(ExonA);					
					Exon2.ExonInheritForwardEdges(ExonB);					
					Exon3.ExonInheritForwardEdges(ExonA);					
					NextExonA = ExonA.Next;
					if (NextExonA.compareTo( ExonB ) == 0){
						NextExonA = ExonB.Next;
					}
					NextExonB = ExonB.Next;
					DeleteMS2Exon(ExonB);
					ExonB = NextExonB;
					DeleteMS2Exon(ExonA);
					
					if (LocalDebug){
						System.out.println("New Exons: ");
						Exon1.DebugPrint(true);
						Exon2.DebugPrint(true);
						Exon3.DebugPrint(true);
						Utils.WaitForEnter();
					}
				}

				// No Shared Start or End (ExonB contains ExonA)
				else if ( (ExonA.Start > ExonB.Start) && (ExonA.End < ExonB.End) ){
					// B [100,400) contains A [200,300): [100,200) takes B's incoming edges and
					// [300,400) takes B's outgoing edges, B is deleted, and A remains as the
					// middle.
					Exon1 = HashExon(ExonB.Start, ExonA.Start, ExonA.SequenceName, ExonA.Strand);
					Exon2 = HashExon(ExonA.End, ExonB.End, ExonA.SequenceName, ExonA.Strand);
					Exon1.ExonInheritBackwardEdges(ExonB);					
					Exon2.ExonInheritForwardEdges(ExonB);					
					NextExonA = ExonA.Next;
					if (NextExonA.compareTo( ExonB ) == 0){
						NextExonA = ExonB.Next;
					}
					NextExonB = ExonB.Next;
					DeleteMS2Exon(ExonB);
					ExonB = NextExonB;
					
					if (LocalDebug){
						System.out.println("New Exons: ");
						Exon1.DebugPrint(true);
						Exon2.DebugPrint(true);
						Utils.WaitForEnter();
					}
					continue;
				}

				
				// Unhandled case
				else{
					System.err.println("ERROR: UNHANDLED Split CASE!!!");
					continue;
				}
				
				// Reached only after a case that deleted ExonA; the inner scan stops and the outer
				// loop resumes from NextExonA.
				break;
			}
		}
	}

	
	/**
	 * Places each queued insertion into the graph as an exon holding the inserted bases. Its key
	 * uses the coordinate as Start and minus the string length as End, so "TTA" at 500 becomes
	 * [500,-3). An exon that strictly contains the coordinate is cut in two with the insertion
	 * exon between the halves, exons touching the coordinate link to it directly, and with no
	 * match 90-base flanks are created around it. All of these links are insertion edges.
	 */
	public void SplitOverlappingInsertions(){
		boolean
			LocalDebug = Debug,
			UpdateFlag = false
		;
		
		MS2Exon
			Exon,
			Exon1,
			Exon2,
			ExonInsert
		;

		
		InsertionExon
			InsExon
		;

		for(InsExon = this.FirstInsertionExon; InsExon != null; InsExon = InsExon.Next){
			UpdateFlag = false;
				// Each record scans the whole exon list, including the insertion exons added for
				// earlier records.
				for (Exon = this.FirstExon; Exon != null; Exon = Exon.Next){
					if(Exon.Strand != InsExon.Strand){
						continue;
					}
					if ( Exon.SequenceName.compareTo( InsExon.ChrString ) != 0){
						continue;
					}
					
					
					// Find the exon where we can add the edge
					if (Exon.End < 0){
						// An earlier insertion exon at the same coordinate hands its insertion
						// edges to the new one by copying, so the new string sits between the same
						// neighbours.
						if (Exon.Start == InsExon.Coordinate){
							// For now, just handle inexact coordinate insertions
							//  on exons within N's
								// Add inter-exon edge for forward exons							
							ExonInsert = HashExon(InsExon.Coordinate, -InsExon.InsertionString.length(), Exon.SequenceName, Exon.Strand);
							
							ExonInsert.ExonInheritForwardInsertionEdges(Exon);
							ExonInsert.ExonInheritBackwardInsertionEdges(Exon);
							ExonInsert.Sequence = InsExon.InsertionString;
							
							UpdateFlag = true;
							
						}else{
							UpdateFlag = false;
							continue;
						}
						break;
						
					}else if ((Exon.Start != InsExon.Coordinate) && (Exon.End != InsExon.Coordinate)){

						// Exon [400,700) with coordinate 550 gives a new [400,550) that takes the
						// incoming edges, narrows the original in place to [550,700), and links
						// [400,550) through the insertion exon to [550,700). AddAdjacentExonLinks
						// later joins the two touching halves with a splice edge, which keeps the
						// path that skips the insertion.
						if ( (Exon.Start < InsExon.Coordinate) && (Exon.End> InsExon.Coordinate)  ){
							// Remove current link
							Exon1 = HashExon(Exon.Start, InsExon.Coordinate, Exon.SequenceName, Exon.Strand);
							Exon1.ExonInheritBackwardEdges(Exon);													
							
							Exon.Start = InsExon.Coordinate;
							// Add intermediate exon for insertion
							ExonInsert = HashExon(InsExon.Coordinate, -InsExon.InsertionString.length(), Exon.SequenceName, Exon.Strand);
							ExonInsert.Sequence = InsExon.InsertionString;
							Exon1.LinkInsertionExonForward(ExonInsert);
							ExonInsert.LinkInsertionExonForward(Exon);
							UpdateFlag = true;
							break;
						}else{
							continue;
						}
						
					}else{
						// A coordinate exactly on an exon's Start or End links the insertion exon
						// after or before that exon, so no 90-base flanks are made for it. The scan
						// goes on to later exons, which may touch the other side.
						ExonInsert = HashExon(InsExon.Coordinate, -InsExon.InsertionString.length(), Exon.SequenceName, Exon.Strand);
						ExonInsert.Sequence = InsExon.InsertionString;
						if (Exon.End == InsExon.Coordinate){
							Exon.LinkInsertionExonForward(ExonInsert);
						}else{
							ExonInsert.LinkInsertionExonForward(Exon);
						}
						UpdateFlag = true;
						continue;
					}
				}
			
			// Coordinate 500 with no matching exon gives flanks [410,500) and [500,590), with the
			// insertion exon linked between them.
			if(!UpdateFlag){	
				// there is no reference
				//for the first exon
				    Exon1 = HashExon(InsExon.Coordinate - 90, InsExon.Coordinate, InsExon.ChrString, InsExon.Strand);
				    //for the second exon
					Exon2 = HashExon(InsExon.Coordinate, InsExon.Coordinate + 90, InsExon.ChrString, InsExon.Strand);
					
					//for the third exon
					ExonInsert = HashExon(InsExon.Coordinate, -InsExon.InsertionString.length(), InsExon.ChrString, InsExon.Strand);
					ExonInsert.Sequence = InsExon.InsertionString;
				
				
				    Exon1.LinkInsertionExonForward(ExonInsert);
				    ExonInsert.LinkInsertionExonForward(Exon2);
			}
		}
			
	}

	
	
	/**
	 * Places each queued mutation as an exon holding the replacement bases, keyed by its Start and
	 * by minus 1000 minus the string length as End, so "T" at 500 becomes [500,-1001). An exon
	 * that strictly contains the span is cut into three; otherwise 90-base flanks are made around
	 * the span. All of these links are mutation edges.
	 */
	public void SplitOverlappingMutations(){
		boolean
			LocalDebug = Debug,
			UpdateFlag = false
		;
		
		MS2Exon
			Exon,
			Exon1,
			Exon2,
			ExonMutation
		;

		
		MutationExon
			MuExon
		;
		
		for(MuExon = this.FirstMutationExon; MuExon!= null; MuExon = MuExon.Next){
			UpdateFlag = false;
				for (Exon = this.FirstExon; Exon != null; Exon = Exon.Next){
					if(Exon.Strand != MuExon.Strand){
						continue;
					}
					if ( Exon.SequenceName.compareTo( MuExon.ChrString ) != 0){
						continue;
					}
					
					
					// Find the exon where we can add the edge
					if (Exon.End < 0){
						if ((Exon.Start != MuExon.Start) || (Exon.End != MuExon.End)){
							UpdateFlag = false;
							continue;
						}
						// For now, just handle inexact coordinate insertions
						//  on exons within N's
							// Add inter-exon edge for forward exons							
						ExonMutation = HashExon(MuExon.Start, -1000 -MuExon.MutationString.length(), Exon.SequenceName, Exon.Strand);
						ExonMutation.ExonInheritForwardMutationEdges(Exon);
						ExonMutation.ExonInheritBackwardMutationEdges(Exon);
						ExonMutation.Sequence = MuExon.MutationString;
						UpdateFlag = true;
							
						
						break;
						
					}else if (! ((Exon.Start < MuExon.Start) && (Exon.End> MuExon.End))  ){
						// Only an exon that extends past the span on both sides is cut; a span
						// touching an exon's boundary is not placed against that exon.
						continue;
					}else{
						// Remove current link
						Exon1 = HashExon(Exon.Start, MuExon.Start, Exon.SequenceName, Exon.Strand);
						Exon1.ExonInheritBackwardEdges(Exon);													
						
						// Exon [400,700) with span [500,502) gives [400,500) with the incoming
						// edges, a reference piece [500,502), and the original narrowed to
						// [502,700). Mutation edges run from [400,500) through the mutation exon
						// to [502,700), and AddAdjacentExonLinks later chains the three touching
						// reference pieces with splice edges.
						Exon2 = HashExon(MuExon.Start, MuExon.End, Exon.SequenceName, Exon.Strand);
						Exon.Start = MuExon.End;
						// Add intermediate exon for mutation
						ExonMutation = HashExon(MuExon.Start, -1000 - MuExon.MutationString.length(), Exon.SequenceName, Exon.Strand);
						ExonMutation.Sequence = MuExon.MutationString;
						Exon1.LinkMutationExonForward(ExonMutation);
						ExonMutation.LinkMutationExonForward(Exon);
						UpdateFlag = true;
						break;
					}						
				}
			
			// Span [500,502) with no containing exon gives flanks [410,500) and [502,592), joined
			// through the mutation exon.
			if(!UpdateFlag){	
				// there is no reference
				//for the first exon
				    Exon1 = HashExon(MuExon.Start - 90, MuExon.Start, MuExon.ChrString, MuExon.Strand);
				    //for the second exon
					Exon2 = HashExon(MuExon.End, MuExon.End + 90, MuExon.ChrString, MuExon.Strand);
					
					//for the third exon
					ExonMutation = HashExon(MuExon.Start, -1000 - MuExon.MutationString.length(), MuExon.ChrString, MuExon.Strand);
					ExonMutation.Sequence = MuExon.MutationString;
				
				
				    Exon1.LinkMutationExonForward(ExonMutation);
				    ExonMutation.LinkMutationExonForward(Exon2);
			}
		}
			
	}

	
	/**
	 * Adds edges for exons adjacent to other exons.  
	 * Since the GFF file does not necessarily contain all the
	 * information particularly that associated with overlapping
	 * exons, this algorithm atempts to interpretate the 
	 * splice graph by trying to recombine the wrongly split exons.
	 */
	public void AddAdjacentExonLinks(){
		boolean
			LinkFound
		;
		
		MS2Exon
			ExonA,
			ExonB
		;

		// Test each pair of exons for adjacency
		//   and create a link if possible
		//   - use the insert sort algorithm to link 
		//     the closest exons up to
		//     maxOutEdgesAdded.  Note that we did NOT
		//     enforce that the introns should be correct
		//     in relation to the proceeding exons!
		ArrayList 
		    candidateLinkToExons = new ArrayList();
		;
		
		boolean
		    debug = false
		;
		
		// ExonA takes each exon with a non-negative End in turn, and each gets its own candidate
		// list, cleared before its scan.
		for (ExonA = this.FirstExon; ExonA != null; ExonA = ExonA.Next){
			candidateLinkToExons.clear();
			// Skip insertion/mutation exons (negative end coordinate)
			if (ExonA.End < 0)
				continue;
			
			if (debug){
				System.out.println("This is our main guy!");
				ExonA.DebugPrint(true);
			}
			
			// Test all exons for adjacency (time consuming)
			int delta;
			// Every exon is tested as a successor, including ExonA itself, which a non-empty exon
			// drops out of because its delta is minus its own length.
			for ( ExonB = this.FirstExon; ExonB != null; ExonB = ExonB.Next){
				// Skip insertion/mutation exons (negative end coordinate)
				if (ExonB.End < 0)
					continue;
				
				if (debug){
					System.out.println("This is our candidate guy!");
					ExonB.DebugPrint(true);
				}
				
				if ((ExonA.Strand != ExonB.Strand) || 
					( ExonA.SequenceName.compareTo( ExonB.SequenceName ) != 0) 
				){
					if (debug) System.out.println(" - Not compatible!");
					continue;
				}
				// delta is the gap in bases from the end of ExonA to the start of ExonB. For
				// example, ExonA [1000,1200) and ExonB [1450,1600) give delta = 250. With -g
				// 50-500 that pair becomes a candidate intron, and with delta 0 the two are linked
				// as touching exons. Exons with a negative End are skipped on both sides.
				delta = ExonB.Start - ExonA.End;
				
				// Add links for adjacent exons
				if ( delta == 0) {
					if (debug) System.out.println(" - They are adjacent!!");
					// Search for previous edge
					LinkFound = false;
					for ( MS2SpliceEdge TestEdge = ExonA.ForwardSpliceIntrons; TestEdge != null; TestEdge=TestEdge.Next ) {
						if (TestEdge.LinkTo == ExonB){
							LinkFound = true;
							break;
						}
					}
					if ( ! LinkFound){
						ExonA.LinkExonForward(ExonB);
					}
				}
				
				// Consider adding artificial intron
				else if ((minIntronLen >= 0) && (delta >= minIntronLen) && (delta <= maxIntronLen)){
					// This branch only runs when -g set a range; with minIntronLen at -1 its first
					// test fails.
					if (debug) System.out.println(" - They are close: "+delta);
					
					// Search for previous edge, if previous edge found
					//   then don't want to consider this exon
					LinkFound = false;
					for ( MS2SpliceEdge TestEdge = ExonA.ForwardSpliceIntrons; TestEdge != null; TestEdge=TestEdge.Next ) {
						if (TestEdge.LinkTo == ExonB){
							LinkFound = true;
							break;
						}
					}
					
					
					if ( ! LinkFound){
						if (debug) System.out.println(" - No previous link found!");
						
						// Insert the link into the ordered candidate list
						candidateLinkToExons = Utils.InsertInOrder(candidateLinkToExons, ExonB);
					}else{
						if (debug) System.out.println(" - Previous link is found!");
					}
					
					// Keep at most maxOutEdgesAdded candidates
					while (candidateLinkToExons.size() > this.maxOutEdgesAdded){
						candidateLinkToExons.remove(candidateLinkToExons.size()-1);
					}
				}
				
				// Don't consider adding artificial intron
				else{
					if (debug) System.out.println(" - Out of range: "+delta);
				}
			}
			
			// Now add all the links that passed our criterion
			if (candidateLinkToExons.size() > 0){
				// The candidates are linked only after the whole scan, so the cap is applied to
				// the full list in the order InsertInOrder keeps, not just to the first exons met.
				for (int i = 0; i < candidateLinkToExons.size(); i++){
					ExonB = (MS2Exon)candidateLinkToExons.get(i);
					if (debug){
						System.out.println("Adding link "+i);
						ExonB.DebugPrint(true);
					}
					ExonA.LinkExonForward(ExonB);
				}
			}
			
			if(debug){
				Utils.WaitForEnter();
			}
		}
	}
	

	
	
	/**
	 * Merges an exon with the exon that starts exactly where it ends, when no edge of any kind
	 * leaves the first or enters the second. The first exon grows to cover both and takes the
	 * second's outgoing edges, and the second is deleted. For [100,200) and [200,300) with no
	 * junction edges, the result is one exon [100,300). Each ExonA absorbs at most one exon per
	 * call, because the inner loop stops after a merge.
	 */
	public void CombineExtendsExon(){
		MS2Exon
			ExonA,
			ExonB
		;
		
		boolean 
		    debug = false
		;
		
		// ExonB scans the whole list again for every ExonA, so the cost is quadratic.
		for (ExonA = this.FirstExon; ExonA != null; ExonA = ExonA.Next){
			for ( ExonB = this.FirstExon; ExonB != null; ExonB = ExonB.Next){
				// Only consider exons on the same strand and sequence
				if ( (ExonA.Strand != ExonB.Strand) || 
					 ( ExonA.SequenceName.compareTo( ExonB.SequenceName ) != 0) 
				){
					continue;
				}
								
				// Merge B into A when B directly follows A and no edges meet at the junction
				if(ExonB.Start - ExonA.End == 0 &&
				     ExonA.ForwardSpliceIntrons == null && 
				     ExonB.ReverseSpliceIntrons == null && 
				     ExonA.ForwardDeletionIntrons == null && 
				     ExonB.ReverseDeletionIntrons == null && 
				     ExonA.ForwardInsertionIntrons == null &&
				     ExonB.ReverseInsertionIntrons == null&&
				     ExonA.ForwardMutationIntrons == null && 
				     ExonB.ReverseMutationIntrons == null
				     ){
					// End is widened in place. The edges taken over next start at or after
					// ExonB.End, and LinkExonForward accepts those against the widened range.
					ExonA.End = ExonB.End;
				    ExonA.ExonInheritForwardEdges(ExonB);
				    if(ExonA.Next != null && ExonB.Next != null && ExonA.Next.compareTo(ExonB) == 0){
				 	   ExonA.Next = ExonB.Next;
				    	
				    }
				    this.DeleteMS2Exon(ExonB);
					break;
				}
			}
		}
		
		
	}
	
	/**
	 * Splits the graph into connected components and turns each into a gene, walking all four edge
	 * kinds in both directions. Each exon still without a gene seeds a new one, and every exon
	 * reached from it joins that gene, so the outer walk only seeds from exons not yet reached.
	 */
	public void GroupExonsIntoGenes(){
		
		boolean
			LocalDebug = false
		;
		
		for (MS2Exon Exon = this.FirstExon; Exon != null; Exon = Exon.Next){
			if (LocalDebug){
				System.out.println("Attempting to group:");
				Exon.DebugPrint(true);
				Utils.WaitForEnter();
			}
			
			if ( Exon.ParentGene == null ){
				MS2Gene Gene = new MS2Gene();
				Gene.SequenceName = Exon.SequenceName;
				if (Gene.SequenceName != null){
					// Names combine the sequence name and a running index, such as chr1@0 and
					// chr1@1; GetSequenceNameFromGene recovers chr1 from them.
					Gene.GeneName = Gene.SequenceName + "@" + GeneIndex;
				}
				// Add all exons reachable from this one
				ArrayList
					exonQueue = new ArrayList();
				exonQueue.add(Exon);
				MS2Exon e;
				MS2SpliceEdge Edge;
				
				while (exonQueue.size() > 0) {
					// This is a breadth-first walk over splice, deletion, insertion and mutation
					// edges in both directions. The ParentGene test stops revisits when edges form
					// cycles.
					e = (MS2Exon) exonQueue.remove(0);
					// An exon can be queued once for each edge that reaches it, so entries already
					// grouped are skipped here.
					if (e.ParentGene != null)
						continue;
					
					// Add to gene
					Gene.AddSingleExonToGene(e);

					// Add edges for forward exons
					for ( Edge = e.ForwardSpliceIntrons; Edge != null; Edge = Edge.Next ) {
						exonQueue.add(Edge.LinkTo);
					}
					for ( Edge = e.ReverseSpliceIntrons; Edge != null; Edge = Edge.Next ) {
						exonQueue.add(Edge.LinkTo);
					}

					// Add deletion edges for forward exons
					for ( MS2DeletionEdge EdgeDeletion = e.ForwardDeletionIntrons; EdgeDeletion != null; EdgeDeletion = EdgeDeletion.Next){
						exonQueue.add(EdgeDeletion.LinkTo);
					}
					for ( MS2DeletionEdge EdgeDeletion = e.ReverseDeletionIntrons; EdgeDeletion != null; EdgeDeletion = EdgeDeletion.Next){
						exonQueue.add(EdgeDeletion.LinkTo);
					}
					
					
					// Add edges for insert forward exons
					for ( MS2InsertionEdge EdgeInsertion = e.ForwardInsertionIntrons; EdgeInsertion != null; EdgeInsertion = EdgeInsertion.Next){
						exonQueue.add(EdgeInsertion.LinkTo);
					}
					for ( MS2InsertionEdge EdgeInsertion = e.ReverseInsertionIntrons; EdgeInsertion != null; EdgeInsertion = EdgeInsertion.Next){
						exonQueue.add(EdgeInsertion.LinkTo);
					}
					
					// Add edges for mutation exons
					for ( MS2MutationEdge EdgeMutation = e.ForwardMutationIntrons; EdgeMutation != null; EdgeMutation = EdgeMutation.Next){
						exonQueue.add(EdgeMutation.LinkTo);
					}
					for ( MS2MutationEdge EdgeMutation = e.ReverseMutationIntrons; EdgeMutation != null; EdgeMutation = EdgeMutation.Next){
						exonQueue.add(EdgeMutation.LinkTo);
					}
				}
				
				if (Debug){
					System.out.println("Created a new gene!");
					Gene.DebugPrint(true);
					Utils.WaitForEnter();
				}
				
				// Add to gene list
				if (this.FirstMS2Gene == null){
					this.FirstMS2Gene = Gene;
				}else{
					this.LastMS2Gene.Next = Gene;
				}
				// Genes are appended, so output order follows the list order of their seed exons.
				this.LastMS2Gene = Gene;
				this.GeneCount ++;
				this.GeneIndex ++;
			}
		}
		
	}
	
	/**
	 * Returns the text before the first '@', so "chr1@3" gives "chr1"; a name without '@' comes
	 * back whole.
	 */
	public static String GetSequenceNameFromGene(String GeneName){
		return GeneName.split("@")[0];
	}

        
	/**
	 * Fills Exon.Sequence with the exon's bases from the trie. With more than one sequence in the
	 * trie, the whole sequence is looked up by name once and cached. With exactly one, the range
	 * is fetched from sequence 0 whatever the exon's name. Insertion and mutation exons, marked by
	 * a negative End, return before any range is read.
	 */
	public void ReadExonSequence(MS2Exon Exon){
		boolean
		    LocalDebug = false
		;
		String
		    FullSeq = null,
		    ExonSeq = null
		;
		
		
		// An unknown name gives a negative ID, which is reported through ErrorThrower with code
		// 15.
		if (!this.HashedSequences.containsKey(Exon.SequenceName) && this.Trie.getNumProteins() > 1){
			int SequenceID = this.Trie.getProteinID(Exon.SequenceName);
			if(SequenceID < 0){
				ErrorThrower.ThrowError(15, SequenceID+"");
			}
			FullSeq = this.Trie.getProteinSequence(SequenceID);
			this.HashedSequences.put(Exon.SequenceName, FullSeq);
			
		}
		

		
		if (this.Trie.getNumProteins() == 1){
			if(Exon.End < 0){
				// Insertion/mutation exons keep their own sequence
				return;
			}
			FullSeq = this.Trie.GetProteinSubstring(0, Exon.Start, Exon.End);
			ExonSeq = Utils.CleanUpPeptideString(FullSeq);
				
		}else{
			if(Exon.End < 0){
				// Insertion/mutation exons keep their own sequence
				return;
			}
			FullSeq = (String)this.HashedSequences.get(Exon.SequenceName);
			ExonSeq = Utils.CleanUpPeptideString( FullSeq.substring(Exon.Start, Exon.End) );
		}
		
		if (ExonSeq == null){
			System.out.println("EXON SEQ IS NULL, WTF!!");
			Exon.DebugPrint(true);
			Utils.WaitForEnter();
		}
		
		// Reverse complement if on reverse strand
		if (Exon.Strand != 1){
			// Strands other than 1 get the reverse complement, so reverse-pass exons are stored in
			// their reading direction.
			ExonSeq = Utils.ReverseComplement(ExonSeq);
		}
		
		// Save the exon sequence
		if (Exon.Sequence == null){
			// ReadExonSequence does not replace a Sequence already present, so an exon keeps the
			// first value it was given.
			Exon.Sequence = ExonSeq;
		}
	}
	
	
	
	
	/**
	 * Writes one Exon element with its Index, coordinates and cleaned sequence, and one child
	 * element for each incoming link of each kind. Linked exons are named by Index, so the gene
	 * must be sorted before this runs.
	 */
	public void OutputMS2Exon(MS2Gene Gene, MS2Exon Exon) throws IOException{
		MS2SpliceEdge
			Edge
		;
		
		MS2DeletionEdge
			EdgeDeletion=null;
		;
		MS2InsertionEdge
			EdgeInsertion=null;
		;
		MS2MutationEdge
			EdgeMutation=null;
		;
		
		if (this.OutputFile == null)
			return;
		
		String 
		    ExonSeq = Utils.CleanUpPeptideString(Exon.Sequence)
		;
		
		this.OutputFile.write(
		    "  "          +
		    "<Exon "    +
		    "Index=\""     + Exon.Index +      "\" " +
		    "Start=\""     + Exon.Start +      "\" " +
		    "End=\""       + Exon.End   +      "\">\n"
		);
		
		if (Exon.Sequence != null){
			this.OutputFile.write(
			    "    "             +
			    "<ExonSequence "   +
			    "Length=\""        + ExonSeq.length() + "\">" + 
			    ExonSeq                             +
			    "</ExonSequence>\n"
			);
		}else{
			this.OutputFile.write(
			    "    "             +
			    "<ExonSequence "   +
			    "Length=\"0\">"    + "</ExonSequence>\n"
			);
		}
		
		// Output forward links
		if (Gene.ForwardFlag == 1){
			// For a forward gene, the exons this one is read after are upstream and held in its
			// reverse lists. On any other strand reading runs from high to low coordinates, so
			// those exons are the targets of its forward lists.
			Edge = Exon.ReverseSpliceIntrons;
		}else{
			Edge = Exon.ForwardSpliceIntrons;
		}

		MS2Exon
		    LinkExon
		;
		
		for ( ; Edge != null; Edge = Edge.Next ){
			// A link to an exon that touches this one, such as [100,200) next to [200,300), is
			// written as ExtendsExon; one across a gap is written as LinkFrom.
			LinkExon = Edge.LinkTo;
			
			// If the linked exon directly touches this exon,
			//   then this is an 'extended' exon, otherwise it is
			//   a 'linked' exon.
			if ( (LinkExon.Start == Exon.End) || (LinkExon.End == Exon.Start)){
				this.OutputFile.write("    <ExtendsExon");
			}else{
				this.OutputFile.write("    <LinkFrom");
			}
			this.OutputFile.write(" Index=\""+LinkExon.Index+"\"");
			this.OutputFile.write("/>\n");
		}
		
		
		// Output forward deletion links
		if (Gene.ForwardFlag == 1){
			// The same choice of list applies to deletion, insertion and mutation links, which are
			// written with their own element names whether or not the exons touch.
			EdgeDeletion = Exon.ReverseDeletionIntrons;
		}else{
			EdgeDeletion = Exon.ForwardDeletionIntrons;
		}

		for ( ; EdgeDeletion != null; EdgeDeletion = EdgeDeletion.Next ){
			LinkExon = EdgeDeletion.LinkTo;
			
			this.OutputFile.write("    <LinkFromDeletion");
			this.OutputFile.write(" Index=\""+LinkExon.Index+"\"");
			this.OutputFile.write("/>\n");
		}
		
		
		// Output forward Insertion links
		if (Gene.ForwardFlag == 1){
			EdgeInsertion = Exon.ReverseInsertionIntrons;
		}else{
			EdgeInsertion = Exon.ForwardInsertionIntrons;
		}

		for ( ; EdgeInsertion != null; EdgeInsertion = EdgeInsertion.Next ){
			LinkExon = EdgeInsertion.LinkTo;
			
			this.OutputFile.write("    <LinkFromInsertion");
			this.OutputFile.write(" Index=\""+LinkExon.Index+"\"");
			this.OutputFile.write("/>\n");
		}
		
		
		// Output forward Mutation links
		if (Gene.ForwardFlag == 1){
			EdgeMutation = Exon.ReverseMutationIntrons;
		}else{
			EdgeMutation = Exon.ForwardMutationIntrons;
		}

		for ( ; EdgeMutation != null; EdgeMutation = EdgeMutation.Next ){
			LinkExon = EdgeMutation.LinkTo;
			
			this.OutputFile.write("    <LinkFromMutation");
			this.OutputFile.write(" Index=\""+LinkExon.Index+"\"");
			this.OutputFile.write("/>\n");
		}
		
		this.OutputFile.write("  </Exon>\n");
	}
	

	
	/**
	 * Gives each exon of a gene its Index in reading order: ascending by compareTo for a forward
	 * gene, descending otherwise.
	 */
	public void SortMS2GeneExons(MS2Gene Gene) {
		if ( Gene.ForwardFlag == 1 ){
			SortMS2GeneExonsForward(Gene);
		}else{
			SortMS2GeneExonsReverse(Gene);
		}
	}
	
	/**
	 * Selection sort: each round finds the smallest exon in the rest of the list, swaps it into
	 * place and stamps its Index, so after the loop Exons.get(i).Index equals i.
	 */
	private void SortMS2GeneExonsForward(MS2Gene Gene){
		
		if (Debug) {
			System.out.println("Sorting exons for Gene: "+Gene.GeneName);
			Utils.WaitForEnter();
		}
		
		int 
			ExonCount = Gene.Exons.size(),
			MinIndex,
			i, j;
		;
		if (Debug) {
			System.out.println("has "+ExonCount+" exons");
		}
		MS2Exon
			CurrExon, MinExon;
		;
		for ( i=0; i<ExonCount; i++ ) {
			
			// Find the minimum exon starting with current index i
			MinIndex = i;
			MinExon = (MS2Exon) Gene.Exons.get(i);
			for ( j=i+1; j<ExonCount; j++ ) {
				CurrExon = (MS2Exon) Gene.Exons.get(j);
				if ( CurrExon.compareTo( MinExon ) < 0 ){
					MinExon = CurrExon;
					MinIndex = j;					
				}
			}

			// Swap min exon with minimum in array
			//   if the min exon is not already in correct location
			if (MinIndex != i){
				Object
					Temp = Gene.Exons.get(i);
				MinExon.Index = i;
				Gene.Exons.set(i, MinExon);
				Gene.Exons.set(MinIndex, Temp);				
			}else{
				MinExon.Index = i;
			}

			if (Debug){
				System.out.println("Min Exon: ");
				MinExon.DebugPrint(true);
				Utils.WaitForEnter();
			}
			

		}		
	}
	
	/**
	 * Mirror of the forward sort that picks the largest exon each round; exons starting at 100,
	 * 300 and 200 end up in the order 300, 200, 100 with Indexes 0, 1 and 2.
	 */
	private void SortMS2GeneExonsReverse(MS2Gene Gene) {
		
		if (Debug) {
			System.out.println("Sorting(reverse) exons for Gene: "+Gene.GeneName);
			Utils.WaitForEnter();
		}
		
		int 
			ExonCount = Gene.Exons.size(),
			MaxIndex,
			i, j;
		;
		MS2Exon
			CurrExon, MaxExon;
		;
		for ( i=0; i<ExonCount; i++ ) {
			
			// Find the maximum exon starting with current index i
			MaxIndex = i;
			MaxExon = (MS2Exon) Gene.Exons.get(i);
			for ( j=i+1; j<ExonCount; j++ ) {
				CurrExon = (MS2Exon) Gene.Exons.get(j);
				if ( CurrExon.compareTo( MaxExon ) > 0 ){
					MaxExon = CurrExon;
					MaxIndex = j;					
				}
			}

			// Swap max exon into position i
			//   if the max exon is not already in correct location
			if (MaxIndex != i){
				Object
					Temp = Gene.Exons.get(i);
				MaxExon.Index = i;
				Gene.Exons.set(i, MaxExon);
				Gene.Exons.set(MaxIndex, Temp);				
			}else{
				MaxExon.Index = i;
			}
		}		
	}
	
	
	/**
	 * Writes a Gene element with the exon count, sequence name and strand, then the exons in Index
	 * order, then flushes so each finished gene reaches the file.
	 */
	public void OutputMS2Gene(MS2Gene Gene) throws IOException{
		if (this.OutputFile == null) return;
		
		int ExonCount = Gene.Exons.size();
		this.OutputFile.write(
			"<Gene " +
			"Name=\""        + Gene.GeneName + "\" " +
			"ExonCount=\""   + ExonCount     + "\" " +
			"Chromosome=\""  + Gene.SequenceName     + "\" " +
			"ForwardFlag=\"" + Gene.ForwardFlag   +"\">\n"
		);		
		
		if (Debug) 
			System.out.print(
				"<Gene ExonCount=\""   + ExonCount     +     "\" "    +
				     "Chromosome\""     + Gene.SequenceName     +     "\" " +
				     "ForwardFlag=\"" + Gene.ForwardFlag   +     "\">\n"
			);		
		
		// Output exons in correct order - make sure
		//   to create the ms2 binary file in exon order
		int
			i, j
		;
		// For each Index, the matching exon is searched for; after sorting it sits at position i,
		// but the search does not depend on that.
		for ( i=0; i<ExonCount; i++ ) {			
			for ( j=0; j<ExonCount; j++ ) {
				MS2Exon CurrExon = (MS2Exon) Gene.Exons.get(j);
				if (CurrExon.Index == i){
					OutputMS2Exon(Gene, CurrExon);
					break;
				}
			}
		}	
		
		this.OutputFile.write("</Gene>\n\n");
		this.OutputFile.flush();
		
		if (Debug) {
			System.out.print("</Gene>\n\n");
			Utils.WaitForEnter();
		}
	}
	
	
	
	/**
	 * Returns integer hash value for codon
	 * (codons are expected to be 3 characters long)
	 * 
	 * Codon Hash Values
	 *   A - 0, C - 1 , G - 2,  T - 3
	 *   
	 *   Codon      Binary       Hash Value
	 *   -----     --------      ----------
	 *   XXA         00xx          0 - 15
	 *   XXC         01xx         16 - 31
	 *   XXG         10xx         32 - 47
	 *   XXT         11xx         48 - 63
	 *   -----     --------      ----------
	 *   Total Possible Amino Acids = 21
	 *   
	 */
	public static int GetCodonHashValue(String Codon){
		int[]
		    Multiplier = new int[]{1, 4, 16}
		;
		
		int
			Value=0,
			i
		;
		 
		
			// Each base adds its value times 1, 4 or 16 by position, so the first base is the
			// least significant: "CAT" gives 1 + 0 + 48 = 49. Codons must have at most three
			// characters, because a fourth would index past Multiplier.
			for ( i = 0; i < Codon.length(); i ++ ){
				switch ( Codon.charAt(i) ){
					case 'A':
					case 'a': Value += 0 * Multiplier[i]; break;
					case 'C':
					case 'c': Value += 1 * Multiplier[i]; break;
					case 'G':
					case 'g': Value += 2 * Multiplier[i]; break;
					case 'T':
					case 't': Value += 3 * Multiplier[i]; break;
					// Any other character ends the call with 0, the same value that "AAA" gives.
					default :
						System.err.println("ERROR: Unidentified nucleotide '"+Codon.charAt(i)+"'");
						return 0;
				}
			}
		

		return Value;
	}
	
	
	
	/**
	 * Runs one strand pass from GFF input to written genes, and returns without output when the
	 * trie path, GFF list, output name or open output file is missing. The order of steps matters:
	 * splitting and merging fix coordinates before sequences are read, links between touching
	 * pieces are added after that, grouping needs every edge, and sorting assigns the Indexes the
	 * output refers to.
	 */
	public void Build(int ForwardFlag)  {
		if (this.TrieFile == null)
			return;
		if(this.Trie==null)
		    this.Trie = new TrieDB(this.TrieFile);
		
		if (this.GFFFiles == null)
			return;
		if (this.OutputFileName == null)
			return;
		
		this.ForwardFlag = ForwardFlag;
		
		if (this.OutputFile == null)
			return;
		
		// A fresh hash for each pass keeps the first pass's exons from being found by key in the
		// second.
		this.ExonHash = new Hashtable();
		
		if (Debug) System.out.println("Parsing GFF File Lines...");
		ParseGFFFiles(null);
		// With no exon at all, the pass stops after a warning.
		if(this.FirstExon == null){
			if(ForwardFlag == 0){
		    	System.err.println("WARNING: Unable to build any exons on reverse strand!!!");
			}else{
				System.err.println("WARNING: Unable to build any exons on forward strand!!!");
			}
			return;
		}
		
		System.out.println("Finished parsing GFF files, created "+this.ExonCount + " exons");
		
		if (Debug){
			this.DebugPrintBuilder();
			Utils.WaitForEnter();
		}
		
		
		System.out.println("Splitting Overlapping Exons...");
		this.SplitOverlappingExons();
		System.out.println("Combine Extend Exon...");
		this.CombineExtendsExon();
		
		System.out.println("Reading Exon Sequence...");
		MS2Exon Exon = this.FirstExon;
		while (Exon != null){
			ReadExonSequence(Exon);
			Exon = Exon.Next;
		}
		
		System.out.println("Adding Adjacent Links...");
		AddAdjacentExonLinks();
		
		System.out.println("Grouping Exons...");
		GroupExonsIntoGenes();
		if(this.FirstMS2Gene == null){
			System.out.println("SHIT NO GENES!!");
			Utils.WaitForEnter();
		}
		System.out.println("Sorting genes...");
		MS2Gene Gene = this.FirstMS2Gene;
		while (Gene != null){
			SortMS2GeneExons(Gene);
			Gene = Gene.Next;
		}
		
		Gene = this.FirstMS2Gene;
		while (Gene != null){
			try {
				OutputMS2Gene(Gene);
			} catch (IOException E){
				E.printStackTrace();
				return;
			}
			Gene = Gene.Next;
		}
		
		System.out.println("Total Genes: "+this.GeneCount);
		System.out.println("Total Exons: "+this.ExonCount);
		// Resets the pass's state so the next pass starts empty; the output file stays open for
		// it.
		this.ClearBuilder();
	}
	
	/**
	 * Like Build, but it first loads the exons and edges of an earlier database through
	 * ParseSpliceGraph into this builder and its fresh ExonHash. GFF intervals with the same keys
	 * then attach to the loaded exons instead of creating duplicates.
	 */
	public void Update(int ForwardFlag)  {
		if (this.TrieFile == null)
			return;
		if(this.Trie==null)
		    this.Trie = new TrieDB(this.TrieFile);
		
		if (this.GFFFiles == null)
			return;
		if (this.OutputFileName == null)
			return;
		
		this.ForwardFlag = ForwardFlag;
		
		if (this.OutputFile == null)
			return;
		
		this.ExonHash = new Hashtable();
		
		System.out.println("Parsing MS2DB File...");
		ParseSpliceGraph Updater= new ParseSpliceGraph(this.UpdateMS2DBFile);
		Updater.ParseBuildMS2DB(this, ForwardFlag, this.ExonHash);
		
		
		System.out.println("Parsing GFF File Lines...");
		ParseGFFFiles(null);
		if(this.FirstExon == null){
			if(ForwardFlag == 0){
		    	System.err.println("WARNING: Unable to build any exons on reverse strand!!!");
			}else{
				System.err.println("WARNING: Unable to build any exons on forward strand!!!");
			}
			return;
		}
		
		System.out.println("Finished parsing GFF files, created "+this.ExonCount + " exons");
		
		System.out.println("Splitting Overlapping Exons...");
		this.SplitOverlappingExons();
		System.out.println("Combine Extend Exon...");
		this.CombineExtendsExon();
		
		System.out.println("Reading Exon Sequence...");
		MS2Exon Exon = this.FirstExon;
		while (Exon != null){
			ReadExonSequence(Exon);
			Exon = Exon.Next;
		}
		
		System.out.println("Adding Adjacent Links...");
		AddAdjacentExonLinks();
		
		System.out.println("Grouping Exons...");
		GroupExonsIntoGenes();
		if(this.FirstMS2Gene == null){
			System.out.println("SHIT NO GENES!!");
			Utils.WaitForEnter();
		}
		System.out.println("Sorting genes...");
		MS2Gene Gene = this.FirstMS2Gene;
		while (Gene != null){
			SortMS2GeneExons(Gene);
			Gene = Gene.Next;
		}
		
		Gene = this.FirstMS2Gene;
		while (Gene != null){
			try {
				OutputMS2Gene(Gene);
			} catch (IOException E){
				E.printStackTrace();
				return;
			}
			Gene = Gene.Next;
		}
		
		System.out.println("Total Genes: "+this.GeneCount);
		System.out.println("Total Exons: "+this.ExonCount);
		this.ClearBuilder();
	}
	
	/**
	*Construct the Splice graph including deletion and insertion edges
	@param ForwardFlag
	*/
	public void BuildSpliceAndInDel(int ForwardFlag)  {
		// Runs one strand pass from info files and optional VCF files; unlike Build, it needs no
		// GFF list.
		if (this.TrieFile == null)
			return;
		if(this.Trie==null)
		    this.Trie = new TrieDB(this.TrieFile);
		
		if (this.OutputFileName == null)
			return;
		
		this.ForwardFlag = ForwardFlag;
		
		if (this.OutputFile == null)
			return;
		
		this.ExonHash = new Hashtable();
		
		// Parse the SpliceInfo File
		System.out.println("Parsing SAM Info File Lines...");
		// Junction, deletion, insertion and mutation data all come from the info files; VCF
		// records only add mutations to the queue.
		ParseSAMInfoFiles(null);
		if (this.VCFFiles != null){
			System.out.println("Parsing VCF File Lines...");
			ParseVCFFiles(null);
		}
		if(this.FirstExon == null){
			if(ForwardFlag == 0){
		    	System.err.println("WARNING: Unable to build any exons on reverse strand!!!");
			}else{
				System.err.println("WARNING: Unable to build any exons on forward strand!!!");
			}
			// The insertions and mutations that this pass parsed must not reach the next one
			this.ClearBuilder();
			return;
		}
		
		System.out.println("Finished parsing SAM Info files, created "+this.ExonCount + " exons");
		
		System.out.println("Splitting Overlapping Exons...");
		this.SplitOverlappingExons();
		System.out.println("Combine Extend Exon...");
		this.CombineExtendsExon();
		// Insertions and then mutations are placed after overlaps are split and merged, so they
		// land in the final exons. They come before sequence reading, which leaves their preset
		// sequences in place.
		System.out.println("Splitting Overlapping Insertions...");
		this.SplitOverlappingInsertions();
		System.out.println("Splitting Overlapping Mutations...");
		this.SplitOverlappingMutations();
		
		System.out.println("Reading Exon Sequence...");
		MS2Exon Exon = this.FirstExon;
		while (Exon != null){
			ReadExonSequence(Exon);
			Exon = Exon.Next;
		}
		
		System.out.println("Adding Adjacent Links...");
		AddAdjacentExonLinks();
		
		System.out.println("Grouping Exons...");
		GroupExonsIntoGenes();
		if(this.FirstMS2Gene == null){
			System.out.println("SHIT NO GENES!!");
			Utils.WaitForEnter();
		}
		
		System.out.println("Sorting genes...");
		MS2Gene Gene = this.FirstMS2Gene;
		while (Gene != null){
			SortMS2GeneExons(Gene);
			Gene = Gene.Next;
		}
		
		Gene = this.FirstMS2Gene;
		while (Gene != null){
			try {
				OutputMS2Gene(Gene);
			} catch (IOException E){
				E.printStackTrace();
				return;
			}
			Gene = Gene.Next;
		}
		
		System.out.println("Total Genes: "+this.GeneCount);
		System.out.println("Total Exons: "+this.ExonCount);
		this.ClearBuilder();
	}
	
	
	/**
	 * Unlike ClearUpdateBuilder, this also empties ExonHash and the insertion and mutation lists.
	 * Neither resets GeneIndex.
	 */
	public void ClearBuilder(){
		// The sequence cache and the open output file survive this call, so the next pass reuses
		// loaded sequences and keeps writing to the same file.
		this.ExonHash.clear();
		
		this.FirstExon = null;
		this.LastExon = null;
		
		this.FirstInsertionExon = null;
		this.LastInsertionExon = null;
		this.InsertionExonCount = 0;
		this.FirstMutationExon = null;
		this.LastMutationExon = null;
		this.MutationExonCount = 0;
		
		this.FirstMS2Gene = null;
		this.LastMS2Gene = null;
		
		this.ExonCount = 0;
		this.GeneCount = 0;
	}
	
	public void ClearUpdateBuilder(){
		this.FirstExon = null;
		this.LastExon = null;
		
		this.FirstMS2Gene = null;
		this.LastMS2Gene = null;
		
		this.ExonCount = 0;
		this.GeneCount = 0;
	}
	
	/**
	 * Prepares a builder for GFF input. A sequence file not ending in .trie is converted by
	 * TrieDB.prepDB into a .trie next to it, and the first returned name is used. The output file
	 * is created and its opening Database tag written here, so DestroyBuilder must close it.
	 */
	public ConstructSpliceGraphWithInDel( String TrieFile, String[] GFFFiles, String OutputName ){
		String ext = Utils.GetFileExtension(TrieFile);
		if(ext.compareTo(".trie")==0){
			this.TrieFile = TrieFile;
			this.Trie = new TrieDB(this.TrieFile);
		}else{
			String tFile = Utils.GetFileNameNoExtension(TrieFile)+".trie";
			String[] names = TrieDB.prepDB(TrieFile, tFile);
			System.out.println("Prepping the db");
			this.TrieFile = names[0];
			System.out.println("Produced trie file " + this.TrieFile);
			this.Trie = new TrieDB(this.TrieFile);
		}
		this.GFFFiles = GFFFiles;
		this.OutputFileName = OutputName;
		this.HashedSequences = new Hashtable();
		
		try {
			this.OutputFile = new FileWriter(OutputName);
			this.OutputFile.write("<Database CreatedBy=\"BuildMS2DB.java\">\n");
		} catch (IOException E){
			E.printStackTrace();
			// Any failure to create or write the output ends the process at once.
			System.exit(0);
		}
	}
	
	/**
	 * Builder for info-file input. The int argument is not read; it only separates this overload
	 * from the GFF one, which has the same first three parameter types.
	 */
	public ConstructSpliceGraphWithInDel( String TrieFile, String[] SpliceInfoFiles, String OutputName, int splice_info_file_flag){
		String ext = Utils.GetFileExtension(TrieFile);
		if(ext.compareTo(".trie")==0){
			this.TrieFile = TrieFile;
			this.Trie = new TrieDB(this.TrieFile);
		}else{
			String tFile = Utils.GetFileNameNoExtension(TrieFile)+".trie";
			String[] names = TrieDB.prepDB(TrieFile, tFile);
			System.out.println("Prepping the db");
			this.TrieFile = names[0];
			System.out.println("Produced trie file " + this.TrieFile);
			this.Trie = new TrieDB(this.TrieFile);
		}
		this.SpliceInfoFiles = SpliceInfoFiles;
		this.OutputFileName = OutputName;
		this.HashedSequences = new Hashtable();
		
		try {
			this.OutputFile = new FileWriter(OutputName);
			this.OutputFile.write("<Database CreatedBy=\"BuildMS2DB.java\">\n");
		} catch (IOException E){
			E.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Builder for info files plus VCF files; BuildSpliceAndInDel parses the VCF files only when
	 * this array is set.
	 */
	public ConstructSpliceGraphWithInDel( String TrieFile, String[] SpliceInfoFiles, String[] VCFFiles, String OutputName, int splice_info_file_flag){
		String ext = Utils.GetFileExtension(TrieFile);
		if(ext.compareTo(".trie")==0){
			this.TrieFile = TrieFile;
			this.Trie = new TrieDB(this.TrieFile);
		}else{
			String tFile = Utils.GetFileNameNoExtension(TrieFile)+".trie";
			String[] names = TrieDB.prepDB(TrieFile, tFile);
			System.out.println("Prepping the db");
			this.TrieFile = names[0];
			System.out.println("Produced trie file " + this.TrieFile);
			this.Trie = new TrieDB(this.TrieFile);
		}
		this.SpliceInfoFiles = SpliceInfoFiles;
		this.VCFFiles = VCFFiles;
		this.OutputFileName = OutputName;
		this.HashedSequences = new Hashtable();
		
		try {
			this.OutputFile = new FileWriter(OutputName);
			this.OutputFile.write("<Database CreatedBy=\"BuildMS2DB.java\">\n");
		} catch (IOException E){
			E.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Dumps the settings, then the genes, or the exons when no gene exists yet. It walks GFFFiles,
	 * so it needs that array set, as it is in Build, its only caller here.
	 */
	public void DebugPrintBuilder(){

		
		System.out.println("=======Builder========");
		
		
		
		System.out.println("SeqFile: "+this.TrieFile);
		System.out.println("OutputFile: "+this.OutputFileName);
		for (int i = 0; i < this.GFFFiles.length; i++){
			System.out.println("GFFFile["+i+"]: "+this.GFFFiles[i]);
		}
		System.out.println("NumExons: "+this.ExonCount);
		System.out.println("ForwardFlag: "+this.ForwardFlag);
		System.out.println("GeneCount: "+this.GeneCount);
		
		// Output the genes
		if (this.FirstMS2Gene != null){
			MS2Gene Gene = this.FirstMS2Gene;
			while (Gene != null){
				Gene.DebugPrint(true);	
				Gene = Gene.Next;		
				Utils.WaitForEnter();
			}
		}
		
		// Output the exons
		else if (this.FirstExon != null){
			System.out.println("NO GENES, PRINTING BY EXON");
			MS2Exon Exon = this.FirstExon;
			while (Exon != null){
				Exon.DebugPrint(true);
				Exon = Exon.Next;
			}
		}
	}
	
	/**
	 * Writes the closing Database tag and closes the file, so it must come after both passes; any
	 * later write would go to the closed writer.
	 */
	public void DestroyBuilder(){
		try {
			this.OutputFile.write("\n</Database>\n");				
			this.OutputFile.close();
		} catch (IOException E){
			E.printStackTrace();
			System.exit(0);
		}
	}
	
	/**
	 * Leaves every path null, so the build methods return at once until fields are set.
	 */
	public ConstructSpliceGraphWithInDel(){
		
	}
	
	/**
	 * Factories that let outside code create inner-class instances bound to this builder.
	 */
	public MS2Gene NewMS2Gene(){
		return new MS2Gene();
	}
	
	public MS2Exon NewMS2Exon(int Start, int End, String SeqName, int Strand){
		return new MS2Exon(Start, End, SeqName, Strand);
	}

	/**
	 * Parses the command line and builds from GFF files with -r, or from info files with -p (plus
	 * VCF files with -v). It then applies the remaining options and runs the strand 0 pass
	 * followed by the strand 1 pass; -u switches to updating an earlier database instead.
	 */
	public static void main(String args[]) {
		String[]
		         options  = new String[]{"-r", "-s", "-w", "-d","-t","-f", "-g", "-m", "-c", "-u", "-p", "-v"}
		;
		// takesValue pairs with options by position, so "-d" and "-f" are flags and the others
		// take a value; values are collected per option into ArrayLists.
		boolean[]
		          takesValue = new boolean[]{true, true, true, false, true, false, true, true, true, true, true, true}
		;
		
		
		// GET COMMAND LINE OPTIONS
		Hashtable 
			 Options                = Utils.ParseCommandLineMulti(args, options, takesValue)
		;
		ArrayList 
		    Temp
		;
		
		// Input has to come from -r or -p.
		if ( (! Options.containsKey("-r") )&&(! Options.containsKey("-p") )&&(! Options.containsKey("-j") )){
			System.err.println("ERROR: Must specify at least 1 gff file");
			System.out.println(UsageInfo);
			Utils.printGeneticCodeOptions();
			
			return;
		}
		if ( ! Options.containsKey("-s") ){
			System.err.println("ERROR: Must specify a FASTA or trie formated sequence file");
			System.out.println(UsageInfo);
			Utils.printGeneticCodeOptions();
			
			return;
		}
		if ( ! Options.containsKey("-w") ){
			System.err.println("ERROR: Must specify an output ms2db file");
			System.out.println(UsageInfo);
			Utils.printGeneticCodeOptions();
			
			return;
		}
		
		// Get pertinent command line options
		Temp = (ArrayList) Options.get("-s");
		// Only one sequence file is allowed.
		if ( Temp.size() > 1 ) {
			System.err.println("ERROR: Number of reference sequence file(trie) is only one for chromosome");
			System.out.println(UsageInfo);
			return;
		}
		String TrieDB = (String) Temp.get(0);
		
		Temp = (ArrayList) Options.get("-w");
		String OutputFileName  = (String)Temp.get(0);
		
		ConstructSpliceGraphWithInDel Builder;
		// -r wins when both -r and -p are given.
		if(Options.containsKey("-r")){
			Temp = (ArrayList) Options.get("-r");
			String[]
		         GFFFiles = Utils.ConvertArraylistToStringArray(Temp);
			Builder = new ConstructSpliceGraphWithInDel(TrieDB, GFFFiles, OutputFileName );
		}else {//p
			Temp = (ArrayList) Options.get("-p");
			String[]
		         tmpSpliceInfoFiles = Utils.ConvertArraylistToStringArray(Temp);
			      if(Options.containsKey("-v")){
				      Temp = (ArrayList) Options.get("-v");
				      String[]
				              tmpVCFFiles = Utils.ConvertArraylistToStringArray(Temp);
			    	  Builder = new ConstructSpliceGraphWithInDel(TrieDB, tmpSpliceInfoFiles, tmpVCFFiles, OutputFileName, 1);
			      }else{
			    	  Builder = new ConstructSpliceGraphWithInDel(TrieDB, tmpSpliceInfoFiles, OutputFileName, 1);
			      }
		}
		
		if ( Options.containsKey("-c") ){
			Temp = (ArrayList) Options.get("-c");
			Builder.codonTable = Integer.parseInt( (String)Temp.get(0) );
			if (Builder.codonTable < 0 || Builder.codonTable >= Utils.dnaCodeNames.length){
				System.err.println("ERROR: Invalid codon table number '"+Builder.codonTable+"'");
			    System.out.println(UsageInfo);
				Utils.printGeneticCodeOptions();				
				return;
			}
		}
		
		if (Options.containsKey("-t")){
			Temp = (ArrayList)Options.get("-t");
			Builder.intervalTypes=Utils.ConvertArraylistToStringArray(Temp);
		}else{
			// Default interval types, used when -t is absent.
			Builder.intervalTypes = new String[2];
			Builder.intervalTypes[0] = "CDS";
			Builder.intervalTypes[1] = "match"; 
		}
		//============================================================================================
		//Adding the intron length constraint
		if(Options.containsKey("-f")){
			Builder.ReadPhase = true;
		}
		if(Options.containsKey("-d")){
			Builder.Debug = true;
		}
		if((Options.containsKey("-g"))){
			Temp = (ArrayList)Options.get("-g");
			// The range is two numbers joined by '-', so "50-500" gives 50 and 500; a value
			// without '-' fails when the second element is read.
			String[]
			         interval = ((String)Temp.get(0)).split("-");
			Builder.minIntronLen = Integer.parseInt(interval[0]);
			Builder.maxIntronLen = Integer.parseInt(interval[1]);
			if ((Builder.minIntronLen <= 0) || (Builder.maxIntronLen < Builder.minIntronLen)){
				System.err.println("ERROR: Invalid intron length range ["+ Builder.minIntronLen +" - "+Builder.maxIntronLen+"]!");
				return;
			}
			// -m only matters together with a range, since only then are artificial introns
			// considered.
			if (Options.containsKey("-m")){
				Temp = (ArrayList)Options.get("-m");
				String 
				val = (String)Temp.get(0)
				;
				Builder.maxOutEdgesAdded = Integer.parseInt(val);
				if (Builder.maxOutEdgesAdded <= 0){
					System.err.println("ERROR: Invalid max introns per gene '"+Builder.maxOutEdgesAdded+"'!");
					return;
				}
			}
		}
		//=============================================================================================
		//Start Building the Procedure
		
		if( Options.containsKey("-u")){
			Temp = (ArrayList)Options.get("-u");
			String
			     UpdateFileName = (String)Temp.get(0);
			Builder.UpdateMS2DBFile = UpdateFileName;
			// Update runs for strand 0 and then strand 1 before the database file is closed; no
			// Build runs in this mode.
			Builder.Update(0);
			Builder.Update(1);
			Builder.DestroyBuilder();
			return;
		}else{
			Builder.printParams();
			if(Options.containsKey("-r")){
				// The strand 0 pass runs before the strand 1 pass, and both write genes into the
				// same open file.
				Builder.Build(0);
				Builder.Build(1);
			}else{
				Builder.BuildSpliceAndInDel(0);
				Builder.BuildSpliceAndInDel(1);
			}
		    Builder.DestroyBuilder();
		}
		
		
	}
}
