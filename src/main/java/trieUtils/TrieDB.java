package trieUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Hashtable;

import basicUtils.Utils;

/**
 * A sequence file in .trie form: the sequence letters of each record with '*' between records,
 * and beside it a .index with a line per record holding its offset in the .trie and its name.
 * Sequences are read by offset, so the .trie is never loaded whole.
 */
public class TrieDB {
	private String TrieFile;
	private ArrayList Offsets = new ArrayList();
	private Hashtable IDs = new Hashtable();
	private RandomAccessFile Trie;
	
	/**
	 * Writes the .trie and its .index from a FASTA file. The name of a record is the first word
	 * of its header. Returns {trieFile, indexFile}.
	 */
	public static String[] prepDB(String FastaFile, String TrieFile){
		String IndexFile = Utils.GetFileNameNoExtension(TrieFile) + ".index";
		try (BufferedReader Fasta = new BufferedReader(new FileReader(FastaFile));
		     BufferedWriter Trie = new BufferedWriter(new FileWriter(TrieFile));
		     BufferedWriter Index = new BufferedWriter(new FileWriter(IndexFile))){
			long Offset = 0;
			boolean First = true;
			for (String Line = Fasta.readLine(); Line != null; Line = Fasta.readLine()){
				Line = Line.trim();
				if (Line.startsWith(">")){
					if (!First){
						Trie.write('*');
						Offset++;
					}
					First = false;
					String[] Words = Line.substring(1).trim().split("\\s+");
					Index.write(Offset + "\t" + Words[0] + "\n");
				}else if (!First){
					String Letters = Utils.CleanUpPeptideString(Line);
					Trie.write(Letters);
					Offset += Letters.length();
				}
			}
		} catch (IOException E){
			throw new UncheckedIOException("ERROR: Unable to convert sequence file " + FastaFile, E);
		}
		return new String[]{TrieFile, IndexFile};
	}
	
	public TrieDB(String TrieFile){
		this.TrieFile = TrieFile;
		String IndexFile = Utils.GetFileNameNoExtension(TrieFile) + ".index";
		try (BufferedReader Index = new BufferedReader(new FileReader(IndexFile))){
			this.Trie = new RandomAccessFile(TrieFile, "r");
			for (String Line = Index.readLine(); Line != null; Line = Index.readLine()){
				String[] Bits = Line.split("\t");
				if (Bits.length < 2)
					continue;
				this.IDs.put(Bits[1], Integer.valueOf(this.Offsets.size()));
				this.Offsets.add(Long.valueOf(Bits[0]));
			}
		} catch (IOException E){
			throw new UncheckedIOException("ERROR: Unable to read sequence file " + TrieFile + " with its .index", E);
		}
	}
	
	public int getNumProteins(){
		return this.Offsets.size();
	}
	
	/**
	 * The record's number, or -1 when no record has this name.
	 */
	public int getProteinID(String Name){
		Integer ID = (Integer)this.IDs.get(Name);
		return ID == null ? -1 : ID.intValue();
	}
	
	public String getProteinSequence(int ID){
		return GetProteinSubstring(ID, 0, getProteinLength(ID));
	}
	
	/**
	 * The letters from Start to End (0-based, End exclusive), or null when the range falls
	 * outside the record.
	 */
	public String GetProteinSubstring(int ID, int Start, int End){
		if (Start < 0 || End < Start || End > getProteinLength(ID))
			return null;
		byte[] Letters = new byte[End - Start];
		try {
			this.Trie.seek(getOffset(ID) + Start);
			this.Trie.readFully(Letters);
		} catch (IOException E){
			throw new UncheckedIOException("ERROR: Unable to read sequence file " + this.TrieFile, E);
		}
		return new String(Letters);
	}
	
	private long getOffset(int ID){
		return ((Long)this.Offsets.get(ID)).longValue();
	}
	
	private int getProteinLength(int ID){
		try {
			long End = (ID + 1 < this.Offsets.size()) ? getOffset(ID + 1) - 1 : this.Trie.length();
			return (int)(End - getOffset(ID));
		} catch (IOException E){
			throw new UncheckedIOException("ERROR: Unable to read sequence file " + this.TrieFile, E);
		}
	}
}
