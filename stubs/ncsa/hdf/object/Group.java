/* Stand-in for the HDF object library's group, over jHDF. */
package ncsa.hdf.object;

import io.jhdf.api.Node;

import java.util.List;
import java.util.stream.Collectors;

public class Group extends HObject {
	public Group(Node node) {
		super(node);
	}

	public List<HObject> getMemberList() {
		return ((io.jhdf.api.Group) node).getChildren().values().stream().map(HObject::of).collect(Collectors.toList());
	}
}
