package welroren.secsignerext;

/**
 * A reference by ID to a stored certificate of a trusted CA (a TrustedCACerts row), e.g. one to
 * delete ({@link TrustedCaDao#delete(TrustedCaRef, java.sql.Connection)}).
 */
public class TrustedCaRef {

	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
