// Stand-in for the platform's Inline: where a widget sits on its line in a band layout.
package com.meltavan.platform.view.basicHelp;

public enum Inline {
	single, middle, last
}
