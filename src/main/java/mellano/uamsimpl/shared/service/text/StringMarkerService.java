package mellano.uamsimpl.shared.service.text;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;

/**
 * Marks text with a start and an end mark, and tests and strips such marks.
 */
public interface StringMarkerService extends UamsService {
    public String getStartMark();

    public String getEndMark();

    public boolean isMarked(String text) throws UamsOperationException;

    public String mark(String text) throws UamsOperationException;

    public String unmark(String text) throws UamsOperationException;
}
