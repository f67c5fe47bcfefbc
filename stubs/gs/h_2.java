// Stand-in for a Kotlin standard library collection under a short name: hands on to ArrayList.
package gs;

import java.util.ArrayList;

public class h_2 extends ArrayList<String> {
}
