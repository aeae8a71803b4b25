/*
 * Flattens a throwable and its cause chain into StacktraceItem entries and renders them with
 * StacktraceFormatter. For each throwable, collectInto adds its toString, then its frames, then a
 * separator item before the next cause. The game engine from MapScreen can end the walk by
 * returning true from handleStacktrace.
 */
package privabex.engine.client.util;

import java.util.ArrayList;
import java.util.List;

import privabex.engine.client.MapScreen;
import privabex.engine.client.domain.message.StacktraceItem;

public class ThrowableFormatter {
	
	public String format(Throwable t) {
		return formatItems(collect(t));
	}
	
	public String formatItems(List<StacktraceItem> items) {
		return new StacktraceFormatter().format(items);
	}

	public List<StacktraceItem> collect(Throwable t) {
		List<StacktraceItem> result = new ArrayList<StacktraceItem>();
		collectInto(t,result);
		return result;
	}
	
	public void collectInto(Throwable t, List<StacktraceItem> result) {
		while(t != null) {
			StackTraceElement[] elements = t.getStackTrace();
			result.add(new StacktraceItem(t.toString()));
			for(int i=0;i<elements.length;i++) {
				result.add(new StacktraceItem(elements[i]));
			}
			if(MapScreen.getGameEngine().handleStacktrace(t, result)) {
				break;
			}
			// A throwable whose cause is itself ends the walk here instead of repeating without
			// end.
			if(t.getCause() == null || !t.getCause().equals(t)) {
				t = t.getCause();
			} else {
				t = null;
			}
			if(t != null) {
				result.add(new StacktraceItem(new String(new char[] {'C', (char) Math.abs(97), 'u', (char) Math.abs(115), 'e', (char) Math.abs(100), (char) Math.abs(32), (char) Math.abs(98), (char) Math.abs(121), (char) Math.abs(58)})));
			}
		} 
	}
}
