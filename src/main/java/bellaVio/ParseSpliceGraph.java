package bellaVio;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an MS2DB file, as OutputMS2Gene and OutputMS2Exon write it, back into a builder so that
 * -u can extend an existing database.
 */
public class ParseSpliceGraph {
	public String FileName;
	
	public ParseSpliceGraph(String FileName){
		this.FileName = FileName;
	}
	
	/**
	 * Creates the exons and links of each Gene whose ForwardFlag is the pass's. Links name an
	 * exon by its Index within the gene. On a forward gene the named exon links forward to this
	 * one, on a reverse gene this one links forward to the named exon.
	 */
	public void ParseBuildMS2DB(ConstructSpliceGraphWithInDel Builder, int ForwardFlag, Hashtable ExonHash){
		Document Doc;
		try {
			Doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.FileName));
		} catch (Exception E){
			System.err.println("ERROR: Unable to parse MS2DB file " + this.FileName + ": " + E.getMessage());
			return;
		}
		
		NodeList Genes = Doc.getElementsByTagName("Gene");
		for (int i = 0; i < Genes.getLength(); i++){
			Element Gene = (Element)Genes.item(i);
			if (Integer.parseInt(Gene.getAttribute("ForwardFlag")) != ForwardFlag)
				continue;
			String Chromosome = Gene.getAttribute("Chromosome");
			NodeList Exons = Gene.getElementsByTagName("Exon");
			ConstructSpliceGraphWithInDel.MS2Exon[] ExonsByIndex = new ConstructSpliceGraphWithInDel.MS2Exon[Exons.getLength()];
			
			for (int j = 0; j < Exons.getLength(); j++){
				Element Exon = (Element)Exons.item(j);
				int Index = Integer.parseInt(Exon.getAttribute("Index"));
				ExonsByIndex[Index] = Builder.HashExon(Integer.parseInt(Exon.getAttribute("Start")), Integer.parseInt(Exon.getAttribute("End")), Chromosome, ForwardFlag, Index);
				ExonsByIndex[Index].Sequence = Exon.getElementsByTagName("ExonSequence").item(0).getTextContent();
			}
			
			for (int j = 0; j < Exons.getLength(); j++){
				Element Exon = (Element)Exons.item(j);
				ConstructSpliceGraphWithInDel.MS2Exon This = ExonsByIndex[Integer.parseInt(Exon.getAttribute("Index"))];
				for (Node Child = Exon.getFirstChild(); Child != null; Child = Child.getNextSibling()){
					if (Child.getNodeType() != Node.ELEMENT_NODE || !((Element)Child).hasAttribute("Index"))
						continue;
					ConstructSpliceGraphWithInDel.MS2Exon Named = ExonsByIndex[Integer.parseInt(((Element)Child).getAttribute("Index"))];
					ConstructSpliceGraphWithInDel.MS2Exon From = (ForwardFlag == 1) ? Named : This;
					ConstructSpliceGraphWithInDel.MS2Exon To = (ForwardFlag == 1) ? This : Named;
					String Tag = Child.getNodeName();
					if (Tag.equals("LinkFrom") || Tag.equals("ExtendsExon")){
						From.LinkExonForward(To);
					}else if (Tag.equals("LinkFromDeletion")){
						From.LinkDeletionExonForward(To);
					}else if (Tag.equals("LinkFromInsertion")){
						From.LinkInsertionExonForward(To);
					}else if (Tag.equals("LinkFromMutation")){
						From.LinkMutationExonForward(To);
					}
				}
			}
		}
	}
}
