// Stand-in for the platform's TransactionPlugin: a plug-in that the host runs inside one database
// transaction (see Host), and that may stop the rest of the form's chain.
package com.meltavan.platform.db;

import com.meltavan.platform.core.SqlPlugin;

public abstract class TransactionPlugin extends SqlPlugin {
}
