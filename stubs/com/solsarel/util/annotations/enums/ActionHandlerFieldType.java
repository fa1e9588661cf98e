// Stand-in for the platform's designer field kinds.
package com.solsarel.util.annotations.enums;

public enum ActionHandlerFieldType {
	TEXT, RADIO_GROUP
}
