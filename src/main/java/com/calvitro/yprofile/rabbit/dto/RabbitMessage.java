package com.calvitro.yprofile.rabbit.dto;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.io.Serializable;

/**
 * One delivery from RabbitMQ: the channel to ack it on, its envelope, properties and body. It is
 * the key of the message built from it; channel and properties are not serialized.
 */
public class RabbitMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Channel channel;
    private final Envelope envelope;
    private final transient AMQP.BasicProperties properties;
    private final byte[] body;

    public RabbitMessage(final Channel channel, final Envelope envelope, final AMQP.BasicProperties properties, final byte[] body) {
        this.channel = channel;
        this.envelope = envelope;
        this.properties = properties;
        this.body = body;
    }

    public Channel getChannel() {
        return channel;
    }

    public Envelope getEnvelope() {
        return envelope;
    }

    public byte[] getBody() {
        return body;
    }
}
