package josf.action.database;

import josf.action.BaseAction;

/** Base of database actions; the object field holds a column name. */
public abstract class DatabaseAction extends BaseAction {
}
