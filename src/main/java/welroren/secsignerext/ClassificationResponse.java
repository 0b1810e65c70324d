package welroren.secsignerext;

import java.io.Serializable;

/**
 * One answer of the AI server's document classification: the document class (document type)
 * the text was matched to, the stored document embedding it was closest to, the distance to it
 * (smaller is closer) and the document class template of that class.
 */
public class ClassificationResponse implements Serializable
{
	private static final long serialVersionUID = 20261217003L;

	private Long documentEmbeddingId;
	private Double distance;
	private String documentType;
	private Long docClassTemplateId;

	public Long getDocumentEmbeddingId()
	{
		return documentEmbeddingId;
	}

	public void setDocumentEmbeddingId(Long documentEmbeddingId)
	{
		this.documentEmbeddingId = documentEmbeddingId;
	}

	public Double getDistance()
	{
		return distance;
	}

	public void setDistance(Double distance)
	{
		this.distance = distance;
	}

	public String getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}

	/** The name of the matched document class, which is its document type. */
	public String getClassName()
	{
		return documentType;
	}

	/** Same as {@link #getClassName()}, under the name the form filler uses. */
	public String getDocClassName()
	{
		return documentType;
	}

	public Long getDocClassTemplateId()
	{
		return docClassTemplateId;
	}

	public void setDocClassTemplateId(Long docClassTemplateId)
	{
		this.docClassTemplateId = docClassTemplateId;
	}

	/** Same as {@link #getDocClassTemplateId()}, under the name the workflow pages use. */
	public Long getTemplateId()
	{
		return docClassTemplateId;
	}

	/** The template id with the distance, as the auto-fill of signers takes them. */
	public Pair<Long, Double> toPair()
	{
		return Pair.of(docClassTemplateId, distance);
	}
}
