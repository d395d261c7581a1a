package app.common;

import com.ixrilor.lkjsbridg.DefaultHandler;

/**
 * Declares no members, so all behaviour comes from DefaultHandler.
 */
public class BaseWebClient extends DefaultHandler {

}
