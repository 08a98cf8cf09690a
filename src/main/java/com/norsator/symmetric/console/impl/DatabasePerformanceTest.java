/*
 * Measures database throughput for about five seconds against a scratch table, sym_perf_test.
 * runTest builds the table from an inline XML schema and primes it with up to 1000 inserts. It
 * then repeats rounds of ten single-row inserts, updates and deletes, followed by 100-row batched
 * versions of each, with every stage in its own committed transaction. Each stage's row count and
 * elapsed time accumulate in PerfResult entries, which collectResults rates for progress callbacks
 * and the final result. The inherited resultsEnabled flag is checked after every row and stage as
 * a cancel switch.
 */
package com.norsator.symmetric.console.impl;

import java.io.StringReader;
import java.security.SecureRandom;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.norsator.symmetric.io.stage.PerfResult;

/**
 * Runs a timed database performance test against a temporary table.
 */
public class DatabasePerformanceTest extends AbstractPerformanceTestDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Supplies both the schema operations used to create the scratch table and the SQL template
     * used for all statements.
     */
    private IDatabasePlatform databasePlatform;

    /**
     * Replaced at the end of each runTest with the rated results; getResults returns it and
     * getRating scores it.
     */
    private List<PerfResult> perfResults = new ArrayList<PerfResult>();

    /**
     * Holds the exception caught by runTest; it is set to null only on the path where the timed
     * loop reaches its time limit.
     */
    private Exception lastError;

    /**
     * Created on first use by getRandom and then reused for all generated strings.
     */
    private SecureRandom random;

    /**
     * Uses the default thread-name suffix and header for the database test.
     */
    public DatabasePerformanceTest(ConsoleController controller, String engineName,
    		IDatabasePlatform platform) {
        this(controller, engineName, platform, "-db-perf-test", "Database Performance");
    }

    public DatabasePerformanceTest(ConsoleController controller, String engineName, IDatabasePlatform platform,
    		final String threadNameSuffix, final String header) {
    	super(controller, engineName, threadNameSuffix, header);
        this.databasePlatform = platform;
    }

    /**
     * Returns the rated stages, in the fixed order collectResults uses, for whichever stages
     * recorded at least one batch before finishing, cancelling or failing.
     */
    @Override
    protected List<PerfResult> runTest() {

    	ISqlTemplate template = databasePlatform.getSqlTemplate();
    	
    	// Keyed by translated stage name so recordResult and rateResult find the same entry;
    	// insertion order follows the first recorded stage.
    	Map<String, PerfResult> results = new LinkedHashMap<String, PerfResult>();
    	// Clears the list returned by the previous run in place, so a caller still holding that
    	// list sees it empty.
    	perfResults.clear();

    	long startTime = System.currentTimeMillis();
    	long lastCallbackTime = startTime;
    	
        // Milliseconds; the log line and the progress fraction both divide it by 1000 to get 5
        // seconds.
        final int stopTime = 5000;
        
        // Set only after createDatabase returns, so the finally block never tries to drop a table
        // that failed to be created.
        boolean tableExists = false;

        logger.info("Starting database performance test, duration of {} seconds", stopTime / 1000);

        try {
        	// create test table
        	String xml = "<database name=\"perf\">\n" + 
        			"    <table name=\"sym_perf_test\">\n" + 
        			"        <column name=\"id\" type=\"INTEGER\" required=\"true\" " + 
        			"primaryKey=\"true\" />\n" + 
        			"        <column name=\"name\" type=\"VARCHAR\" size=\"50\" />\n" + 
        			"        <column name=\"description\" type=\"VARCHAR\" size=\"250\" />\n" + 
        			"        <column name=\"create_time\" type=\"TIMESTAMP\" />\n" + 
        			"    </table>\n" + 
        			"</database>\n";
        	StringReader stringReader = new StringReader(xml);
    		// Parses the schema text into a Database model; the case adjustment must run before
    		// createDatabase so the table and column names match what the database expects.
    		Database database = DatabaseXmlUtil.read(stringReader);
        	databasePlatform.alterCaseToMatchDatabaseDefaultCase(database);
    		databasePlatform.createDatabase(database, false, false);
    		
    		tableExists = true;
    		
    		// Starts the run from an empty table so the primary-key inserts below cannot collide
    		// with leftover rows.
    		template.update("delete from sym_perf_test");
    		
    		// priming stage to get the connections cached
    		ISqlTransaction transaction = template.startSqlTransaction();
        	try {
        		long ts = System.currentTimeMillis();
        		int primeCount = 0;
        		// Uses ids -1000 through -1 so the primed rows stay in the table without clashing
        		// with the ids 0 to 99 used by the timed stages.
        		for (int i = -1000; i < 0; i++) {
        			transaction.prepareAndExecute("insert into sym_perf_test values (?, ?, ?, ?)",
        				i, randomString(50), randomString(250),
        				new Date());
        			primeCount++;
        			// Checked after each row so a cancel stops the stage early and the recorded
        			// count matches the rows actually executed.
        			if (!resultsEnabled) {
        				break;
        			}
        		}
        		transaction.flush();
        		transaction.commit();
        		// The measured time includes flush and commit, not just statement execution.
        		recordResult(results, "Prime", primeCount, System.currentTimeMillis() - ts);
        	} catch (Exception ex) {
        		if (transaction != null) {
        			transaction.rollback();
            	}
        		throw ex;
        	} finally {
        		if (transaction != null) {
        			transaction.close();
        		}
        	}
        	
    		// A cancel during priming skips the timed rounds entirely.
    		if (resultsEnabled) {
    			while (true) {
    				// Time is checked only at the top of a round, so a round begun just before
    				// 5000 ms runs to completion and a run can exceed five seconds.
    				if ((System.currentTimeMillis() - startTime) >= stopTime) {
    					lastError = null;
    					break;
    				}

    				// inserts
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					int count = 0;
    					// Ids 0 to 9 are inserted here, rewritten by the update stage and removed
    					// by the delete stage. This order lets the next round reinsert the same
    					// keys; reordering the stages would cause duplicate-key failures.
    					for (int i = 0; i < 10; i++) {
    						transaction.prepareAndExecute("insert into sym_perf_test values (?, ?, ?, ?)",
    							i, randomString(50), randomString(250),
    							new Date());
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Insert", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				// updates
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					int count = 0;
    					for (int i = 0; i < 10; i++) {
    						transaction.prepareAndExecute(
    							"update sym_perf_test set name=?, description=?, create_time=? where id=?",
    							randomString(50), randomString(250), new Date(), i);
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Update", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				// deletes
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					int count = 0;
    					for (int i = 0; i < 10; i++) {
    						transaction.prepareAndExecute("delete from sym_perf_test where id=?", i);
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Delete", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				// bulk inserts
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					// The statement is prepared once and each addRow supplies one row's values
    					// with explicit JDBC types, so flush sends the rows as a batch rather than
    					// one round trip each.
    					transaction.prepare("insert into sym_perf_test values (?, ?, ?, ?)");
    					int count = 0;
    					// Ids 0 to 99 are free here because the single-row delete stage already
    					// removed 0 to 9; the bulk delete stage later clears them for the next
    					// round.
    					for (int i = 0; i < 100; i++) {
    						transaction.addRow(null, new Object[] {
    								i, randomString(50), randomString(250),
    								new Date()
    							}, new int[] {
    								Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP
    							});
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Bulk Insert", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				// bulk updates
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					transaction.prepare("update sym_perf_test set name=?, description=?, create_time=? where id=?");
    					int count = 0;
    					for (int i = 0; i < 100; i++) {
    						transaction.addRow(null, new Object[] {
    								randomString(50), randomString(250),
    								new Date(), i
    							}, new int[] {
    								Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.INTEGER
    							});
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Bulk Update", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				// bulk deletes
    				transaction = template.startSqlTransaction();
    				try {
    					long ts = System.currentTimeMillis();
    					transaction.prepare("delete from sym_perf_test where id=?");
    					int count = 0;
    					for (int i = 0; i < 100; i++) {
    						transaction.addRow(null, new Object[] { i },
    							new int[] { Types.INTEGER });
    						count++;
    						if (!resultsEnabled) {
    							break;
    						}
    					}
    					transaction.flush();
    					transaction.commit();
    					recordResult(results, "Bulk Delete", count, System.currentTimeMillis() - ts);
    				} catch (Exception ex) {
    					if (transaction != null) {
    						transaction.rollback();
    					}
    					throw ex;
    				} finally {
    					if (transaction != null) {
    						transaction.close();
    					}
    				}
    				if (!resultsEnabled) {
    					break;
    				}

    				long ts = System.currentTimeMillis();
    				// Progress is reported at most about once a second. For example, at 2600 ms
    				// totalSeconds is 2 by integer division, and update receives 2 / 5 = 0.4 as
    				// the fraction complete.
    				if (ts - lastCallbackTime > 1000) {
    					// collectResults sets ratings on the same PerfResult objects held in the
    					// map, so each callback re-rates the accumulated totals.
    					List<PerfResult> resultsList = collectResults(results);
    					long totalSeconds = (ts - startTime) / 1000;
    					reportProgress(totalSeconds, resultsList);
    					update(resultsList, totalSeconds / (float) (stopTime / 1000));
    					lastCallbackTime = ts;
    				}
    			}
    		}

        } catch (Exception e) {
        	logger.error("Failed to run test", e);
        	lastError = e;
        } finally {
        	// Drops the scratch table whether the run finished, was cancelled or failed.
        	if (tableExists) {
        		template.update("drop table sym_perf_test");
        	}
        }

        perfResults = collectResults(results);

        reportProgress((System.currentTimeMillis() - startTime) / 1000, perfResults);

        // Restores the flag so the next run is not treated as cancelled from its first row.
        if (!resultsEnabled) {
        	logger.warn("Test cancelled by user");
        	resultsEnabled = true;
        }
        
        return perfResults;

    }
    
    protected void reportProgress(long totalSeconds, List<PerfResult> resultsAsList) {
        logger.info("Running for {} seconds", totalSeconds);
        for (PerfResult result : resultsAsList) {
        	logger.info(result.toString());
        }
    }
    
    /**
     * Provides seven empty entries in the same order collectResults uses, with names translated
     * the same way.
     */
    @Override
    protected List<PerfResult> getInitialResults() {
    	List<PerfResult> list = new ArrayList<PerfResult>();
    	list.add(new PerfResult(controller.getMessage("Prime")));
    	list.add(new PerfResult(controller.getMessage("Insert")));
    	list.add(new PerfResult(controller.getMessage("Update")));
    	list.add(new PerfResult(controller.getMessage("Delete")));
    	list.add(new PerfResult(controller.getMessage("Bulk Insert")));
    	list.add(new PerfResult(controller.getMessage("Bulk Update")));
    	list.add(new PerfResult(controller.getMessage("Bulk Delete")));
    	return list;
    }
    
    /**
     * nextInt(maxLength) yields 0 to maxLength-1, and 0 is raised to 1, so maxLength 50 gives
     * lengths 1 to 49, within the VARCHAR(50) column.
     */
    private String randomString(int maxLength) {
    	int length = getRandom().nextInt(maxLength);
    	if (length == 0) {
    		length = 1;
    	}

    	StringBuilder builder = new StringBuilder(length);
    	for (int i = 0; i < length; i++) {	
    		builder.append(randomChar());
    	}
    	
		return builder.toString();
    }

    private Character randomChar() {
    	// 'z' - 'a' is 25, so nextInt(52) yields 0 to 51. Values 0 to 25 map onto A to Z and 26 to
    	// 51 onto a to z; for example, 27 picks base 'a' and 27 % 26 = 1, giving 'b'.
    	int rnd = getRandom().nextInt((('z' - 'a') * 2) + 2);

    	char base = 'A';
    	if (rnd >= ('z' - 'a') + 1) {
    		base = 'a';
    	}

    	return (char) (base + (rnd % (('z' - 'a') + 1)));
    }

    private SecureRandom getRandom() {
		if (random == null) {
			random = new SecureRandom();
		}
		return random;
	}

	/**
	 * Adds the operation count and elapsed milliseconds to the entry for this stage name, creating
	 * the entry on first use. Entries are keyed by the translated name, as collectResults looks them
	 * up. The LinkedHashMap keeps stages in first-recorded order.
	 */
	private void recordResult(Map<String, PerfResult> results, String statName, int increment, long millis) {
		statName = controller.getMessage(statName);
		PerfResult result = results.get(statName);
		if (result == null) {
			result = new PerfResult(statName);
			results.put(statName, result);
		}
		result.incrementCount(increment);
		result.incrementMillis(millis);
	}
    
    /**
     * Each stage gets its own low and high operations-per-second bounds; stages never recorded are
     * absent from the map and so from the list.
     */
    protected List<PerfResult> collectResults(Map<String, PerfResult> results) {
    	List<PerfResult> list = new ArrayList<PerfResult>();
    	rateResult(controller.getMessage("Prime"), results, list, 100, 4000);
    	rateResult(controller.getMessage("Insert"), results, list, 100, 3000);
    	rateResult(controller.getMessage("Update"), results, list, 100, 2900);
    	rateResult(controller.getMessage("Delete"), results, list, 150, 4000);
    	rateResult(controller.getMessage("Bulk Insert"), results, list, 200, 6000);
    	rateResult(controller.getMessage("Bulk Update"), results, list, 200, 5900);
    	rateResult(controller.getMessage("Bulk Delete"), results, list, 300, 9000);
    	return list;
    }	
    
    /**
     * Rating is 1.0 at or below lowCount, 9.9 at or above highCount, and linear in between,
     * floored at 1.0. For Insert (100, 3000), 1550 ops/s gives 9.9 * 1450 / 2900 = 4.95, while 200
     * ops/s gives about 0.34, which is raised to 1.0.
     */
    protected void rateResult(String statName, Map<String, PerfResult> results, List<PerfResult> list,
    		long lowCount, long highCount) {
    	PerfResult result = results.get(statName);
    	if (result != null) {
    		long opSec = result.getOperationsPerSecond();
    		if (opSec <= lowCount) {
    			result.setRating(1.0f);
    		} else if (opSec >= highCount) {
    			result.setRating(9.9f);
    		} else {
    			float rating = 9.9f * ((float) (opSec - lowCount) / (float) (highCount - lowCount));
    			result.setRating(Math.max(1.0f, rating));
    		}
        	list.add(result);
    	}
    }	
    
    /**
     * Scores the results of the last completed run through the base class's computeOverallRating.
     */
    public float getRating() {
    	return computeOverallRating(perfResults);
    }
    
    public List<PerfResult> getResults() {
    	return perfResults;
    }
    
    public Exception getError() {
    	return lastError;
    }    
}
