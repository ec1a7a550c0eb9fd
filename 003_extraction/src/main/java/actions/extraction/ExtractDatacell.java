/*
 * Reads one cell from the last database query result and stores it in a buffer. execute takes the
 * column name from the object and the buffer name from the data, then parses the query response
 * text as a JSON array of row objects. The sub-action picks the row: first, last, random, or a
 * 1-based row given by the Select row option. A missing column or an empty result fails the step,
 * while an UnsupportedOperationException is reported as an error instead.
 */
package actions.extraction;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Random;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfDataFieldOptions;
import josf.action.JosfObjectFieldOptions;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.database.DatabaseAction;
import josf.model.testStep.actionTypes.QueryResult;
import josf.test.ApplicationUnderTestException;

@JosfAction(
		name = "Extract datacell",
		description = "Set a buffer value from a given selected row or space.\nDiscarding the object field will set the entire response to the given buffer name as value.",
		actionPack ="Database actions",
		category = "1. Common",
		actionId = "db-extract-datacell",
		subActions = {
				@JosfSubAction(
						name = "Extract first row",
						subActionId = "db-extract-first-row",
						description = "Extracts value given by first row and column name.",
						extendedDescription = "Reads the cell value at the first row (index 0) of the query result for the given column and stores it "
								+ "in a buffer variable. Data: the buffer variable name. Object: the column name (required, case-sensitive). Use when you "
								+ "need the first record's value from a query result.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label="Column name")
				),
				@JosfSubAction(
						name = "Extract last row",
						subActionId = "db-extract-last-row",
						description = "Extracts value given by last row and column name.",
						extendedDescription = "Reads the cell value at the last row of the query result for the given column and stores it in a buffer "
								+ "variable. Data: the buffer variable name. Object: the column name (required, case-sensitive). Use when you need the "
								+ "most recent or final record's value from a query result.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label="Column name")
				),
				@JosfSubAction(
						name = "Extract random row",
						subActionId = "db-extract-random-row",
						description = "Extracts value given by random row and given column name.",
						extendedDescription = "Reads the cell value at a randomly selected row of the query result for the given column and stores it in "
								+ "a buffer variable. Data: the buffer variable name. Object: the column name (required, case-sensitive). Use when any "
								+ "row is acceptable, e.g. sampling scenarios; results are non-deterministic.",
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label="Column name")
				),
				@JosfSubAction(
						name = "Extract selected row",
						subActionId = "db-extract-selected-row",
						description = "Extracts value given by given row and column name.",
						extendedDescription = "Reads the cell value at a specific 1-based row index of the query result for the given column and stores "
								+ "it in a buffer variable. Data: the buffer variable name. Object: the column name (required, case-sensitive). "
								+ "Option 'Select row' (default 1): 1-based row number; fails if below 1 or exceeds the result set size.",
						options= @JosfActionOption(name = "Select row", type= Integer.class,description = "This is the place to give the row.",
								initialValue = "1"),
						dataFieldOptions = @JosfDataFieldOptions(label = "Variable name"),
						objectFieldOptions = @JosfObjectFieldOptions(label="Column name")
				)
		},version = 2
)
public class ExtractDatacell extends DatabaseAction{

	@Override
	public BaseAction execute() {
		setResult(Status.INFO, "");
		// A missing object and a missing column name both collapse to an empty string, so the
		// single isEmpty check below rejects either case with the same message.
		String column = getObject()!=null ? getObject().getColumnName()!=null ? getObject().getColumnName() : "" : "";
		int rowNumber=0;
		Object bufferValue;
		try {
			if (column!=null && !column.isEmpty()) {
				final QueryResult responseTable = getContext().getQueryResponse();
				// A null result, a null response text and an empty response text are all treated
				// as an empty table before any JSON parsing is attempted.
				if(responseTable != null && responseTable.getResponse() != null && !responseTable.getResponse().isEmpty()) {
					final JsonArray rawTable = new JsonArray(responseTable.getResponse());
					// Guards the row lookups below, since every branch reads at least index 0 and
					// the random branch needs a size of at least 1 for nextInt.
					if(rawTable.isEmpty()) {
						throw new ApplicationUnderTestException("Table is empty.");
					}
					// Lowercasing lets mixed-case ids match the declared ids. An unknown id falls
					// to the default branch, which reads the first row.
					switch(getSubActionId().toLowerCase()) {
					case "db-extract-first-row":
						rowNumber=0;
						JsonObject object = rawTable.getJsonObject(rowNumber);
						bufferValue=object.getValue(column);
						break;
					case "db-extract-last-row":
						// The last index is the size minus one, e.g. a five-row result reads index
						// 4.
						rowNumber=rawTable.getList().size()-1;
						object = rawTable.getJsonObject(rowNumber);
						bufferValue=object.getValue(column);
						break;
					case "db-extract-selected-row":
						int optionNumber = getOption("Select row",Integer.class);
						// The option is 1-based, so it is decremented once before both checks.
						// With five rows, option 3 reads index 2. Option 0 becomes -1 and fails
						// the first check, and option 6 becomes 5, which exceeds the last index 4
						// and fails the second.
						if (--optionNumber < 0) throw new IllegalArgumentException("Tables only support rows from number 1.");
						if (optionNumber > rawTable.size()-1 ) throw new IllegalArgumentException("Please provide a row number that exists in table.");
						rowNumber=optionNumber;
						object = rawTable.getJsonObject(rowNumber);
						bufferValue=object.getValue(column);
						break;
					case "db-extract-random-row" :
						final Random random = new Random();
						// nextInt returns a value from 0 up to the size minus one, so every row
						// can be chosen and no index falls outside the table.
						rowNumber=random.nextInt(rawTable.getList().size());
						object = rawTable.getJsonObject(rowNumber);
						bufferValue=object.getValue(column);
						break;
					default:
						rowNumber=0;
						object = rawTable.getJsonObject(rowNumber);
						bufferValue=object.getValue(column);
						break;
					}
					// The data text names the buffer, and the cell value is stored as it was read
					// from the row object.
					getContext().addBuffer(getData().toString(), bufferValue);
					setResult(Status.INFO, String.format("Set `%s` to with value `%s`", getData().toString(), bufferValue));
				}else {
					throw new ApplicationUnderTestException("Table is empty.");
				}
			} else {
				throw new IllegalArgumentException("Please provide a correct column name.");
			}
		}catch (UnsupportedOperationException e) {
			setResult(Status.ERROR, e.getMessage());
		}catch(ApplicationUnderTestException|IllegalArgumentException e){
			setResult(Status.FAIL,e.getMessage());
		}
		return this;
	}
}
