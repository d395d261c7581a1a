package app.common;

/**
 * Declares no members, so all behaviour comes from o0.d_2.
 */
public class BaseWebClient extends o0.d_2 {

}
