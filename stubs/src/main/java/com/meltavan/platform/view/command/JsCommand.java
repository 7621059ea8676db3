// Stand-in for the platform's JsCommand: collects the script sentences that the page would run.
package com.meltavan.platform.view.command;

public class JsCommand {
	private final StringBuilder script = new StringBuilder();

	public void addCommandSentence(String sentence) {
		script.append(sentence);
		if (!sentence.trim().endsWith(";")) {
			script.append(';');
		}
	}

	public String getScriptContent() {
		return script.toString();
	}

	public String toString() {
		return getScriptContent();
	}
}
