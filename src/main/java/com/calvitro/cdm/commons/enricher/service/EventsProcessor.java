package com.calvitro.cdm.commons.enricher.service;

import com.calvitro.cdm.commons.events.model.Message;

import java.util.Map;

import rx.Observable;

public interface EventsProcessor {
    /**
     * @param message        message
     * @param repositoryData data from repository
     * @return result
     */
    Observable<Message> process(Message message, Map<String, Object> repositoryData);
}
