package mellano.uams.tools;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uamsimpl.shared.obj.generator.ExportUtils;

/** Exports UAMS objects as the export input describes; returns a status code. */
public interface UamsExportService extends UamsService {
	public int exportObjects(String ticket, ExportUtils.ExportInput exportInput) throws UamsOperationException;
}
