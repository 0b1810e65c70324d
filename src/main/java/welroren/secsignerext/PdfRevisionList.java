package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This class listing document revisions, referenced by a document trailer
 * dictionary. A revision has to be added for each trailer. This class also
 * provides methods related to history analysis of the document, changes between
 *  revisions.
 */
public class PdfRevisionList implements Iterable<PdfRevision>{
	  /** 
     * The trailer dictionaries and PDF versions of this document.
     */
    protected LinkedList<PdfRevision> revisions = new LinkedList<PdfRevision>();
	
	/**
	 * Adds a trailer to the document. The revision is added to the front of
	 * the list.
	 * 
	 * @param trailer (PdfDictionary) reference to the trailer dictionary, must 
	 * not be null
	 * 
	 * @return (PdfRevision) generated PDF revision
	 */
	public PdfRevision addRevision(PdfDictionary trailer) {
		// add to the front of this list
	    PdfRevision revision= new PdfRevision(trailer, revisions.size());
	    revisions.addFirst(revision);
	    return revision;
	}
	
	public int getRevisionCount() {
		return revisions.size();
	}
	
	/**
	 * Returns the position of the specified revision in this list.
	 * 
	 * @param revision the revision to get the index for
	 * @return the index of the specified revision
	 */
	public int indexOfRevision(PdfRevision revision) {
		return this.revisions.indexOf(revision);
	}

	public void reset() {
        for (PdfRevision rev: this.revisions) {
            rev.reset();
        }
        revisions.clear();
    }
	
	/**
	 * Does sort the trailer dicts especially if remaining appended PDF parts 
	 * exist, following the xref offsets of the trailers.
	 */
	public void sortRevisions() {
		if (revisions.size() < 2)
			return; // no sort required

		LinkedList<PdfRevision> sortedList = new LinkedList<PdfRevision>();
		ArrayList<PdfRevision> remaining = new ArrayList<PdfRevision>(this.revisions);
		int nextIndex = -1;
		int size = remaining.size();
		for (int cycle = 0; !remaining.isEmpty() && cycle < size; cycle++) {
			for (Iterator it = remaining.iterator(); it.hasNext();) {
				PdfRevision revision = (PdfRevision)it.next();
				PdfDictionary trailerDict = revision.getTrailer();
		    
				if (trailerDict.getObject("Prev") == null) {
		    	// single trailer dict without Prev
					sortedList.addLast(revision);
					int trailerOffset = ((AbstractPdfNumber)trailerDict.getObject("Prop_XRefByteOffset")).intValue();
					nextIndex = trailerOffset;
					it.remove();
					break;
				}
				else {
					// first obtain the "Prev" value
					int trailerPrevOffset = ((AbstractPdfNumber)trailerDict.getObject("Prev")).intValue();
					if (trailerPrevOffset == 0) {
						// top revision reached
						sortedList.addLast(revision);
						int trailerOffset = ((AbstractPdfNumber)trailerDict.getObject("Prop_XRefByteOffset")).intValue();
						nextIndex = trailerOffset;
		        		it.remove();
						break;
					}
					else if (trailerPrevOffset == nextIndex) {
						// found a version which has a correct index reference to the prev version
						sortedList.addFirst(revision);
						int trailerOffset = ((AbstractPdfNumber)trailerDict.getObject("Prop_XRefByteOffset")).intValue();
						nextIndex = trailerOffset;
						it.remove();
						break;
					}
				}
			}
			if (remaining.size() == 1) {
				sortedList.addFirst(remaining.remove(0));
			}
		}

		if (!remaining.isEmpty()) {
			// unsupported case: some xref sections could not been connected to the connected Prev-cycle
			Logger.logWarning("Found trailers which are not connected by the xref offsets to another document version.");
			Logger.logWarning(remaining.toString());
		}

		if (sortedList.size() != (this.revisions.size())) {
			Logger.logWarning("The list with sorted PDF trailer is not the same size as the original trailer/versions " +
			          		"list. Leave them unsorted.");
		}
		else {
			// rebuild revision index
			int rev = 0;
			for (ListIterator it = sortedList.listIterator(this.revisions.size()); it.hasPrevious();) {
				PdfRevision revision = (PdfRevision)it.previous();
				revision.setIndex(rev++);
			}
			this.revisions = sortedList;
		}
	}

	@Override
	public Iterator<PdfRevision> iterator() {
		return this.revisions.iterator();
	}
	
	public Collection<PdfDictionary> getTrailers(){
		Collection<PdfDictionary> trailers = this.revisions.stream().map(PdfRevision::getTrailer).filter(Objects::nonNull)
				.collect(Collectors.toSet());
		return trailers;
		
	}
	
	public PdfDictionary getFirstTrailer() {
		return this.revisions.peekFirst().getTrailer();
	}
	
	public PdfDictionary getLastTrailer() {
		return this.revisions.peekLast().getTrailer();
	}
	
	public int findRevisionIndex(int objNr) {
		for (PdfRevision revision : this.revisions)
		{
			if(revision.hasObject(objNr)) {
				return revision.getIndex();
			}
		}
		return 0;
	}
	
	public PdfRevision getRevisionFromEnd(int backOffset) {
		return this.getRevisionAt(this.getRevisionCount() - backOffset - 1);
	}
	
	/**
	 * Returns the revision at specified position in this list. The first
	 * revision is at index 0, the next at index 1, and so on.
	 * 
	 * @param index the revision to find
	 * @return the revision at requested index
	 */
	final PdfRevision getRevisionAt(int index) {
		if (index == 0)
		{
			// get first element
			return this.revisions.peekFirst();
		}
		else
		{
			return this.revisions.get(index);
		}
	}
	
	/**
	 * Searches the next revision which contains the requested object.
	 *
	 * @param parentRevision the revision currently belonging to
	 * @param objectNumber number of the object to be searched
	 * @return (PdfRevision) next revision which contains the object or null
	 */
	public PdfRevision findNextRevision(PdfRevision parentRevision, int objectNumber) {
		int index = this.indexOfRevision(parentRevision);
		int size = this.getRevisionCount();
		// search the revisions following in the list
		for (int nextVersion = index + 1; nextVersion < size; nextVersion++) {
			PdfRevision nextRevision = this.revisions.get(nextVersion);
			if (nextRevision.hasObject(objectNumber)) {
				return nextRevision;
			}
		}
		return null;
	}
	
}
