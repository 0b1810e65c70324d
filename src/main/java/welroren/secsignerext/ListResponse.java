package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPKIResponse;

/**
 * A PKI server answer carrying a list of objects (business objects, or for trees pairs of an object
 * and the list of its children).
 */
public class ListResponse extends SecPKIResponse {
	private static final long serialVersionUID = 1L;
	private List list = new ArrayList();

	public List getList() {
		return list;
	}

	public void setList(List list) {
		this.list = list;
	}
}
