package mellano.uamsimpl.tools.protection.coder.codecs;

import mellano.uamsimpl.tools.protection.coder.Codec;
import mellano.uamsimpl.tools.protection.coder.EncodingException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Encoder that can encode HTML tags.
 * 
 */
public class HTMLCodec implements Codec {

    /**
     * Each key character is replaced by its entity and every other character is copied as is. The
     * map is made unmodifiable once filled.
     */
    private static Map<Character, String> conversionMap = new HashMap<Character, String>();
    static {
        //the symbols/tags that will be encoded, will be placed in this map
        conversionMap.put('&', "&amp;");
        conversionMap.put('<', "&lt;");
        conversionMap.put('>', "&gt;");
        conversionMap.put('"', "&quot;");
        conversionMap.put('\'', "&#x27;");
        conversionMap.put('/', "&#x2F;");
        
        conversionMap = Collections.unmodifiableMap(conversionMap);
    }
    
    @Override
    public String decode(String input) throws EncodingException {
        // Decoding always fails, so only encode is usable.
        throw new EncodingException("HTML decoding is not implemented!!!");
    }

    @Override
    public String encode(String input) throws EncodingException {
        // One pass per character, so entities already in the input are escaped again: "a<b"
        // becomes "a&lt;b", "&lt;" becomes "&amp;lt;".
        StringBuilder encoded = new StringBuilder();
        Set<Character> forbiddenChars = conversionMap.keySet();
        char[] chars = input.toCharArray();
        for (char ch : chars) {
            if (forbiddenChars.contains(ch)) {
                encoded.append(conversionMap.get(Character.valueOf(ch)));
            } else {
                encoded.append(ch);
            }
        }
        return encoded.toString();
    }

}
