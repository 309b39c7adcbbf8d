/*
 * Mutable holder for a finished command's exit code and captured standard output, filled in by
 * AppUtils.executeProcess. The output may be null when the command printed nothing.
 */
package dsic.util;

public class ProcessResult {
	int exitValue;
	String outputMessage;
	
	public ProcessResult(int exitValue, String outputMessage) {
		this.exitValue = exitValue;
		this.outputMessage = outputMessage;
	}

	public int getExitValue() {
		return exitValue;
	}

	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

	public String getOutputMessage() {
		return outputMessage;
	}

	public void setOutputMessage(String outputMessage) {
		this.outputMessage = outputMessage;
	}

	@Override
	public String toString() {
		// A null output message is printed as the text "null".
		StringBuilder builder = new StringBuilder();
		builder.append("ProcessResult [exitValue=").append(exitValue)
				.append(", outputMessage=").append(outputMessage).append("]");
		return builder.toString();
	}
	
}
