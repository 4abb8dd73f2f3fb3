package eu.pelnemex.conversations.model.own;

/**
 * Element type of ApplicationConfig.tokenInfoList; nothing reads its members.
 */
public class TokenInfo {
}
