/*
 * Single dispatcher that maps a CodingEntity to its Codec and forwards encode and decode calls to
 * that Codec. Only HTML is registered, bound to an HTMLCodec. Any other entity makes both methods
 * throw EncodingException with the entity and the input in its message.
 */
package mellano.uamsimpl.tools.protection;

import mellano.uamsimpl.tools.protection.coder.Codec;
import mellano.uamsimpl.tools.protection.coder.CodingEntity;
import mellano.uamsimpl.tools.protection.coder.Encoder;
import mellano.uamsimpl.tools.protection.coder.EncodingException;
import mellano.uamsimpl.tools.protection.coder.codecs.HTMLCodec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manager which controls all encoders of the system.
 * 
 */
final class EncodersManager implements Encoder {

    /**
     * The holder class delays creating the single instance until getInstance first touches it; JVM
     * class initialization then runs the constructor once.
     */
    private static class InstanceHolder {
        private static EncodersManager s_instance = new EncodersManager();
    }

    private Map<CodingEntity, Codec> m_encoders = new HashMap<CodingEntity, Codec>();

    private EncodersManager() {
        m_encoders.put(CodingEntity.HTML, new HTMLCodec());
        // Wrapping after the put leaves the table read-only for the instance's whole life, so
        // encode and decode always see the same mapping.
        m_encoders = Collections.unmodifiableMap(m_encoders);
    }

    public static Encoder getInstance() {
        return InstanceHolder.s_instance;
    }

    @Override
    public String decode(String input, CodingEntity entity) throws EncodingException {
        // get returns null for an unregistered entity and also for a null entity, since the
        // wrapped HashMap accepts null keys.
        Codec encoder = m_encoders.get(entity);
        if (encoder == null) {
            throw new EncodingException("missing configuration for entity[" + entity
                    + "] while decoding[" + input + "]");
        } else {
            return encoder.decode(input);
        }
    }

    @Override
    public String encode(String input, CodingEntity entity) throws EncodingException {
        Codec encoder = m_encoders.get(entity);
        if (encoder == null) {
            throw new EncodingException("missing configuration for entity[" + entity
                    + "] while encoding[" + input + "]");
        } else {
            return encoder.encode(input);
        }
    }

}
