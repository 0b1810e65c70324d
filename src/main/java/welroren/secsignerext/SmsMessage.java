package welroren.secsignerext;

import java.util.Objects;

/**
 * One SMS: the recipient's mobile number and the text. After sending, it knows the gateway that
 * took it (the provider type) and the gateway's id for the message.
 */
public class SmsMessage {

	private final String phoneNumber;
	private final String text;
	private Long gatewayId;
	private String messageId;

	public SmsMessage(String phoneNumber, String text) {
		this.phoneNumber = Objects.requireNonNull(phoneNumber, "Mobile phone number is required.");
		this.text = Objects.requireNonNull(text, "SMS text is required.");
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getText() {
		return text;
	}

	/** The provider type (SmsSender.WEBSMS or SmsSender.NEXMO) that delivered the message. */
	public Long getGatewayId() {
		return gatewayId;
	}

	/** The id the gateway gave the message, for delivery reports. */
	public String getMessageId() {
		return messageId;
	}

	void delivered(Long gatewayId, String messageId) {
		this.gatewayId = gatewayId;
		this.messageId = messageId;
	}
}
