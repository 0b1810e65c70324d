/*
 * Builds fixed sample notes, documents and messages once, when the class is loaded, in three
 * public static lists. One loop over i from 1000 to 1019 fills all three, so each list holds 20
 * entries whose IDs derive from i.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DemoPortalData
{
	public static final List<PortalNoteTo> notes       = new ArrayList<>();
	public static final List<ByteCodec>    documents   = new ArrayList<>();
	public static final List<PortalMessageTo> messages = new ArrayList<>();


	static
	{
		final Random random = new Random();

		for(int i = 1000; i < 1020; i++)
		{
			final PortalNoteTo note = new PortalNoteTo();
			note.setNoteId(Long.valueOf(i));
			note.setText("Content of note " + i);
			notes.add(note);

			final ByteCodec document = new ByteCodec();
			// The document ID doubles i, so i = 1000 gives ID 2000 and the name "document-2000".
			document.setId(Long.valueOf(i << 1));
			document.setName(String.format("document-%03d", i << 1));
			// nextInt(998000) yields 0 to 997999, so sizes range from 2000 to 999999.
			document.setSize(Long.valueOf(random.nextInt(998000) + 2000));
			document.setDateCreated(new Date());
			documents.add(document);
			
			final PortalMessageTo message = new PortalMessageTo();
			// Message IDs are i times three, for example 3000 for i = 1000.
			message.setMessageId(i * 3L);
			message.setSenderId(1000L);
			message.setSubject("Subject " + i);
			// Only even i get a preview, so 10 of the 20 messages have one.
			if(i % 2 == 0)
				message.setBodyPreview("Preview.... " + i);
			message.setBodyText("Message " + i);
			message.setSentDate(new Date());
			messages.add(message);
		}
	}
}
