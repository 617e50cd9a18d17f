package kd.bos.mc.upgrade.pre.pojo;

/**
 * The outcome of checking one pre-upgrade wizard operation ("previous", "next" or another op):
 * successful unless a check sets it failed with a message.
 */
public class PreUpgradeResult {

	private final String op;
	private boolean success = true;
	private String message;

	public PreUpgradeResult(String op) {
		this.op = op;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
