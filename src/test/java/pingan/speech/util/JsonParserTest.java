package pingan.speech.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JsonParserTest {

    @Test
    public void goodInputGivesResultAndPgs() {
        String json = "{\"result\":\"今天天气怎么样\",\"pgs\":1}";

        assertEquals("今天天气怎么样", JsonParser.parseIatResult(json));
        assertEquals(1, JsonParser.parseIatPgs(json));
    }

    @Test
    public void badInputGivesEmptyResultAndPgs0() {
        for (String json : new String[] {"", "not json", "{}", null}) {
            assertEquals("", JsonParser.parseIatResult(json));
            assertEquals(0, JsonParser.parseIatPgs(json));
        }
        assertEquals(0, JsonParser.parseIatPgs("{\"pgs\":\"last\"}"));
    }
}
