package eu.pelnemex.conversations.services;

import eu.pelnemex.conversations.entities.Conversation;

import java.util.HashSet;
import java.util.Set;

/**
 * Archive (MAM) queries per conversation. The app starts none, so no query is ever in progress.
 */
public class MessageArchiveService {

    private final Set<Conversation> queriesInProgress = new HashSet<>();

    public synchronized boolean queryInProgress(Conversation conversation) {
        return queriesInProgress.contains(conversation);
    }
}
