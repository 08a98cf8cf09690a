package com.norsator.symmetric.console.model;

import static org.apache.commons.lang3.Strings.CS;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;
import com.norsator.symmetric.console.ui.canvas.HasConfigCanvasTableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A named subset rule over a set of canvas tables. Rules are equal when their names are, so a
 * rule can be found again in a copied list. originalName holds the name before a rename until the
 * change is deployed.
 */
public abstract class AbstractSubsetRule extends HasConfigCanvasTableSet {

	private String name;
	private String originalName;
	private transient boolean removed;

	/**
	 * @param tableSet May be null, leaving the rule without tables
	 */
	public AbstractSubsetRule(Set<ConfigCanvasTable> tableSet, String name) {
		if (tableSet != null) {
			this.tableSet.addAll(tableSet);
		}
		this.name = name;
	}

	/**
	 * Tables are matched by catalog, schema and name, case-sensitively. The set is rebuilt and
	 * replaced.
	 */
	public void removeTables(Collection<ConfigCanvasTable> tablesToRemove) {
		Set<ConfigCanvasTable> newTableSet = new HashSet<>();
		for (ConfigCanvasTable table : tableSet) {
			boolean removeTable = false;
			for (ConfigCanvasTable tableToRemove : tablesToRemove) {
				if (CS.equals(table.getCatalog(), tableToRemove.getCatalog())
						&& CS.equals(table.getSchema(), tableToRemove.getSchema())
						&& table.getName().equals(tableToRemove.getName())) {
					removeTable = true;
					break;
				}
			}
			if (!removeTable) {
				newTableSet.add(table);
			}
		}
		tableSet = newTableSet;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AbstractSubsetRule)) {
			return false;
		}
		return Objects.equals(name, ((AbstractSubsetRule) obj).name);
	}
}
