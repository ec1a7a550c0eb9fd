package josf.action.web;

import josf.action.BaseAction;

/** Base of web-browser actions. */
public abstract class WebAction extends BaseAction {
}
