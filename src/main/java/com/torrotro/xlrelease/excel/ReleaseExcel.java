/*
 * Writes a release as rows of an Excel sheet: one bold release row, then for each phase a colored
 * phase row followed by one row per task. `addContent` first builds a planner tree from the
 * release and plans it against the current time, and the cell writers read planned dates and
 * durations from that tree. The `isReleaseRow`, `isPhaseRow` and `isCommentsCell` fields are
 * shared state read by `getStyle`. Each row writer sets its flag before creating cells and clears
 * it afterwards, so the flag decides bold font, phase fill or text wrap. `workBook`, `sheet` and
 * the running `rowIndex` are inherited, and every row written advances `rowIndex`.
 */
package com.torrotro.xlrelease.excel;

import com.google.common.base.Strings;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.awt.Color;
import java.util.Date;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class ReleaseExcel extends Export {

    /**
     * Column indexes shared by the header row, the widths and every row writer, so changing one
     * moves that column everywhere; title, task type and status get no header text.
     */
    public static final int TITLE_COLUMN = 0;
    public static final int TASK_TYPE_COLUMN = 1;
    public static final int STATUS_COLUMN = 2;
    public static final int SCHEDULED_START_DATE_COLUMN = 3;
    public static final int DUE_DATE_COLUMN = 4;
    public static final int START_DATE_COLUMN = 5;
    public static final int END_DATE_COLUMN = 6;
    public static final int DURATION_COLUMN = 7;
    public static final int ASSIGNEE_COLUMN = 8;
    public static final int TEAM_COLUMN = 9;
    public static final int COMMENTS_COLUMN = 10;
    public static final int FLAG_COMMENT_COLUMN = 11;
    public static final int DELAYED_COLUMN = 12;
    public static final int FAILURE_COUNT_COLUMN = 13;

    private static final String SCHEDULED_START_DATE_HEADER = "Scheduled start date";
    private static final String DUE_DATE_HEADER = "Due date";
    private static final String START_DATE_HEADER = "Start date";
    private static final String END_DATE_HEADER = "End date";
    private static final String DURATION_HEADER = "Duration";
    private static final String ASSIGNEE_HEADER = "Assignee";
    private static final String TEAM_HEADER = "Team";
    private static final String COMMENTS_HEADER = "Task comments";
    private static final String FLAG_COMMENT_HEADER = "Status comment";
    private static final String DELAYED_HEADER = "Delayed";
    private static final String FAILURE_COUNT_HEADER = "Number of failure";
    /**
     * Used when a phase has no color; it must be a string that `Color.decode` accepts.
     */
    private static final String DEFAULT_PHASE_COLOR = "#009CDB";
    /**
     * Excel's limit on characters in one cell; longer task comments are cut to this length.
     */
    private static final Integer MAXIMUM_CELL_LENGTH = 32767;

    /**
     * Prints day, hour, minute and second fields with suffixes and space separators; for example,
     * a duration of 90061 seconds normalized to days and time prints as "1d 1h 1m 1s".
     */
    private static final PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
            .appendDays()
            .appendSuffix("d")
            .appendSeparator(" ")
            .appendHours()
            .appendSuffix("h")
            .appendSeparator(" ")
            .appendMinutes()
            .appendSuffix("m")
            .appendSeparator(" ")
            .appendSeconds()
            .appendSuffix("s")
            .toFormatter();


    private Release release;
    private PlannerReleaseTree tree;
    private UserInfoResolver userInfoResolver;
    /**
     * Set around the phase row's cell writes so that `getStyle` copies the phase fill into each
     * cell.
     */
    private boolean isPhaseRow = false;
    /**
     * Set around the release row's cell writes so that `getStyle` gives each cell a bold font.
     */
    private boolean isReleaseRow = false;
    /**
     * Set only while the comments cell is written, so that only that cell wraps its text.
     */
    private boolean isCommentsCell = false;
    /**
     * Row height saved before the comments cell is written and restored after it.
     */
    private float defaultRowHeight = 0;
    /**
     * Replaced on every phase row by `applyPhaseColorToRow`; it is null until the first phase row.
     */
    private XSSFCellStyle phaseStyle;
    /**
     * Holds only a data format, which `getStyle` copies into date cells, so it must exist before
     * any row is written.
     */
    private XSSFCellStyle dateStyle;

    public ReleaseExcel(Release release, UserInfoResolver userInfoResolver) {
        this.release = release;
        this.userInfoResolver = userInfoResolver;
    }

    @Override
    protected void addContent() {
        // Created first because every `getDateStyle` call reads this style's data format.
        dateStyle = workBook.createCellStyle();
        dateStyle.setDataFormat(workBook.createDataFormat().getFormat("dd-MM-yy hh:mm"));

        // Planning against `DateTime.now()` fills in the dates and durations the cells show, so
        // two exports of the same release can differ.
        tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
        Planner.makePlan(tree, DateTime.now());

        // The release row goes first, and `addReleaseRow` adds a blank spacer row after it.
        addReleaseRow();

        for (PlannerReleaseItem phase : tree.root().getPhases()) {
            addPhaseRow(phase);

            // Task rows follow their phase row directly, with no blank row between phases.
            for (PlannerReleaseItem task : phase.getAllTasks()) {
                addTaskRow(task);
            }
        }
    }

    @Override
    protected void setColumnsWidth() {
        sheet.setColumnWidth(TITLE_COLUMN, numberOfCharacter(30));
        sheet.setColumnWidth(TASK_TYPE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(STATUS_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(SCHEDULED_START_DATE_COLUMN, numberOfCharacter(16));
        sheet.setColumnWidth(DUE_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(START_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(END_DATE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(DURATION_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(ASSIGNEE_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(TEAM_COLUMN, numberOfCharacter(15));
        sheet.setColumnWidth(COMMENTS_COLUMN, numberOfCharacter(25));
        sheet.setColumnWidth(FLAG_COMMENT_COLUMN, numberOfCharacter(20));
        sheet.setColumnWidth(DELAYED_COLUMN, numberOfCharacter(5));
        sheet.setColumnWidth(FAILURE_COUNT_COLUMN, numberOfCharacter(5));
    }

    @Override
    protected void addHeaderRow() {
        // The header row leaves title, type and status unlabeled and is followed by an empty
        // spacer row.
        final XSSFRow row = sheet.createRow(rowIndex++);
        CellUtil.createCell(row, SCHEDULED_START_DATE_COLUMN, SCHEDULED_START_DATE_HEADER);
        CellUtil.createCell(row, DUE_DATE_COLUMN, DUE_DATE_HEADER);
        CellUtil.createCell(row, START_DATE_COLUMN, START_DATE_HEADER);
        CellUtil.createCell(row, END_DATE_COLUMN, END_DATE_HEADER);
        CellUtil.createCell(row, DURATION_COLUMN, DURATION_HEADER);
        CellUtil.createCell(row, ASSIGNEE_COLUMN, ASSIGNEE_HEADER);
        CellUtil.createCell(row, TEAM_COLUMN, TEAM_HEADER);
        CellUtil.createCell(row, COMMENTS_COLUMN, COMMENTS_HEADER);
        CellUtil.createCell(row, FLAG_COMMENT_COLUMN, FLAG_COMMENT_HEADER);
        CellUtil.createCell(row, DELAYED_COLUMN, DELAYED_HEADER);
        CellUtil.createCell(row, FAILURE_COUNT_COLUMN, FAILURE_COUNT_HEADER);
        sheet.createRow(rowIndex++);
    }

    private void addReleaseRow() {
        // Cleared again before the spacer row is created, so only this row's cells are bold.
        isReleaseRow = true;
        final XSSFRow row = sheet.createRow(rowIndex++);
        final PlannerReleaseItem plannedRelease = tree.root();
        addTitleCell(release, row);
        CellUtil.createCell(row, STATUS_COLUMN, release.getStatus().toString(), getDefaultStyle());
        addScheduledStartDateCell(tree.root(), row);
        addDueDateCell(plannedRelease, row);
        addStartDateCell(plannedRelease, row);
        addEndDateCell(plannedRelease, row);
        addDurationCell(plannedRelease, row);
        // The release row carries a flag comment but no assignee, team, comments, delay or failure
        // cells.
        addFlagCommentCell(release, row);
        isReleaseRow = false;
        sheet.createRow(rowIndex++);
    }

    private void addPhaseRow(PlannerReleaseItem plannedPhase) {
        // `applyPhaseColorToRow` must run before any cell is created here, because `getStyle`
        // reads `phaseStyle` while this flag is set.
        isPhaseRow = true;
        final Phase phase = (Phase) plannedPhase.getItem();
        final XSSFRow row = sheet.createRow(rowIndex++);
        applyPhaseColorToRow(phase, row);
        addTitleCell(phase, row);
        CellUtil.createCell(row, STATUS_COLUMN, phase.getStatus().toString(), getDateStyle());
        addScheduledStartDateCell(plannedPhase, row);
        addDueDateCell(plannedPhase, row);
        addStartDateCell(plannedPhase, row);
        addEndDateCell(plannedPhase, row);
        addDurationCell(plannedPhase, row);
        isPhaseRow = false;
    }

    private void addTaskRow(PlannerReleaseItem plannedTask) {
        final XSSFRow row = sheet.createRow(rowIndex++);
        // The planner item is assumed to wrap a `Task`; any other type throws
        // `ClassCastException`.
        final Task task = (Task) plannedTask.getItem();
        addTitleCell(task, row);
        CellUtil.createCell(row, TASK_TYPE_COLUMN, getTaskType(task), getDateStyle());
        CellUtil.createCell(row, STATUS_COLUMN, task.getStatus().toString(), getDateStyle());
        addScheduledStartDateCell(plannedTask, row);
        addDueDateCell(plannedTask, row);
        addStartDateCell(plannedTask, row);
        addEndDateCell(plannedTask, row);
        addDurationCell(plannedTask, row);
        addAssigneeCell(task, row);
        addTeamCell(task, row);
        // Wraps text and then resets the row height, relying on the `isCommentsCell` flag.
        addTaskComments(task, row);
        addFlagCommentCell(task, row);
        addDelayedCell(task, row);
        addFailureCountCell(task, row);
    }

    /**
     * Brightens the phase color twice to get a light fill, and sets it as the row style so that
     * cells without content are filled too; a color string that `Color.decode` cannot parse throws
     * `NumberFormatException`.
     */
    private void applyPhaseColorToRow(Phase phase, XSSFRow row) {
        String phaseColor = phase.getColor();
        phaseStyle = workBook.createCellStyle();
        if (phaseColor == null) {
            phaseColor = DEFAULT_PHASE_COLOR;
        }
        Color color = Color.decode(phaseColor).brighter().brighter();
        phaseStyle.setFillForegroundColor(new XSSFColor(color));
        phaseStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        row.setRowStyle(phaseStyle);
    }

    /**
     * Prefixes the titles of enclosing task groups, outermost first: for example, task "Deploy" in
     * group "Build" inside group "Main" becomes "Main / Build / Deploy". The loop stops at the
     * first container that is not a `TaskGroup`.
     */
    private void addTitleCell(Task task, XSSFRow row) {
        String title = task.getTitle();
        TaskContainer container = task.getContainer();
        while (container instanceof TaskGroup) {
            title = ((TaskGroup) container).getTitle() + " / " + title;
            container = ((TaskGroup) container).getContainer();
        }
        addTitleCell(title, row);
    }

    private void addTitleCell(PlanItem item, XSSFRow row) {
        addTitleCell(item.getTitle(), row);
    }

    private void addTitleCell(String title, XSSFRow row) {
        // Variable references in the title are replaced with the release's string variable values,
        // using a fresh empty set on each call.
        title = VariableHelper.replaceAll(title, release.getAllStringVariableValues(), new HashSet<>(), false);
        CellUtil.createCell(row, TITLE_COLUMN, title, getDefaultStyle());
    }

    /**
     * If the date is null, no cell is created and the column stays empty; the other date writers
     * follow the same rule.
     */
    private void addScheduledStartDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getScheduledStartDate();
        if (date != null) {
            XSSFCell scheduledStartDateCell = row.createCell(SCHEDULED_START_DATE_COLUMN);
            scheduledStartDateCell.setCellValue(date);
            scheduledStartDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addDueDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getDueDate();
        if (date != null) {
            XSSFCell dueDateCell = row.createCell(DUE_DATE_COLUMN);
            dueDateCell.setCellValue(date);
            dueDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addStartDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getStartDate();
        if (date != null) {
            XSSFCell startDateCell = row.createCell(START_DATE_COLUMN);
            startDateCell.setCellValue(date);
            startDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addEndDateCell(PlannerReleaseItem item, XSSFRow row) {
        Date date = item.getEndDate();
        if (date != null) {
            XSSFCell endDateCell = row.createCell(END_DATE_COLUMN);
            endDateCell.setCellValue(date);
            endDateCell.setCellStyle(getDateStyle());
        }
    }

    private void addDurationCell(PlannerReleaseItem item, XSSFRow row) {
        Duration duration = item.getDuration();
        if (duration != null) {
            XSSFCell durationCell = row.createCell(DURATION_COLUMN);
            // The duration is converted to a period and normalized to days, hours, minutes and
            // seconds before printing, so long durations show day counts rather than large hour
            // values.
            durationCell.setCellValue(periodFormatter.print(duration.toPeriod().normalizedStandard(PeriodType.dayTime())));
            durationCell.setCellStyle(getDefaultStyle());
        }
    }

    private void addAssigneeCell(Task task, XSSFRow row) {
        // Variables in the owner are resolved before the name lookup, so the lookup receives the
        // substituted value.
        String taskOwner = VariableHelper.replaceAll(task.getOwner(), release.getAllStringVariableValues(), new HashSet<>(), false);
        CellUtil.createCell(row, ASSIGNEE_COLUMN, userInfoResolver.getFullNameOrUsernameOf(taskOwner), getDefaultStyle());
    }

    private void addTeamCell(Task task, XSSFRow row) {
        CellUtil.createCell(row, TEAM_COLUMN, task.getTeam(), getDefaultStyle());
    }

    private void addTaskComments(Task task, XSSFRow row) {
        isCommentsCell = true;
        // The height is read before the wrapping cell is written and set back afterwards, which
        // keeps the row at the height it had before.
        defaultRowHeight = CellUtil.getRow(row.getRowNum(), sheet).getHeightInPoints();
        // Each comment becomes "author: text", and comments are joined with newlines; a task with
        // no comments gives an empty string.
        String comments = task.getComments().stream()
                .map(entity -> entity.getAuthor() + ": " + entity.getText())
                .collect(Collectors.joining("\n"));
        // For example, a joined text of 40000 characters is cut to its first 32767.
        if (comments.length() > MAXIMUM_CELL_LENGTH) {
            comments = comments.substring(0, MAXIMUM_CELL_LENGTH);
        }
        CellUtil.createCell(row, COMMENTS_COLUMN, comments, getDefaultStyle());
        CellUtil.getRow(row.getRowNum(), sheet).setHeightInPoints(defaultRowHeight);
        isCommentsCell = false;
    }

    private void addFlagCommentCell(PlanItem item, XSSFRow row) {
        // An OK flag writes no cell at all. Flags other than ATTENTION_NEEDED and AT_RISK get a
        // null background, so `getStyle` falls back to the phase fill or no fill.
        if (item.getFlagStatus() == FlagStatus.OK)
            return;
        XSSFColor backgroundColor = null;
        if (item.getFlagStatus() == FlagStatus.ATTENTION_NEEDED) {
            backgroundColor = new XSSFColor(Color.ORANGE);
        } else if (item.getFlagStatus() == FlagStatus.AT_RISK) {
            backgroundColor = new XSSFColor(Color.RED);
        }
        CellUtil.createCell(row, FLAG_COMMENT_COLUMN, item.getFlagComment(), getStyle(false, backgroundColor));
    }

    private void addDelayedCell(Task task, XSSFRow row) {
        // Any delay count above zero shows "Yes".
        CellUtil.createCell(row, DELAYED_COLUMN, task.getDelayedCount() > 0 ? "Yes" : "No", getDefaultStyle());
    }

    private void addFailureCountCell(Task task, XSSFRow row) {
        CellUtil.createCell(row, FAILURE_COUNT_COLUMN, String.valueOf(task.getFailuresCount()), getDefaultStyle());
    }

    private XSSFCellStyle getDefaultStyle() {
        return getStyle(false, null);
    }

    private XSSFCellStyle getDateStyle() {
        return getStyle(true, null);
    }

    /**
     * Builds a new style and, for bold cells, a new font on every call. An explicit background
     * takes precedence over the phase fill, and the row flags add wrap or bold on top of the
     * chosen fill.
     */
    private XSSFCellStyle getStyle(boolean isDate, XSSFColor backgroundColor) {
        final XSSFCellStyle cellStyle = workBook.createCellStyle();
        if (isDate) {
            cellStyle.setDataFormat(dateStyle.getDataFormat());
        }
        if (backgroundColor != null) {
            cellStyle.setFillForegroundColor(backgroundColor);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        } else if (isPhaseRow) {
            cellStyle.setFillForegroundColor(phaseStyle.getFillForegroundXSSFColor());
            cellStyle.setFillPattern(phaseStyle.getFillPatternEnum());
        }
        if (isCommentsCell) {
            cellStyle.setWrapText(true);
        }
        if (isReleaseRow) {
            final XSSFFont font = workBook.createFont();
            font.setBold(true);
            cellStyle.setFont(font);
        }
        return cellStyle;
    }

    /**
     * Uses the type descriptor's label, falling back to the type name when the label is null or
     * empty.
     */
    private String getTaskType(Task task) {
        final String typeLabel = task.getType().getDescriptor().getLabel();
        return Strings.isNullOrEmpty(typeLabel) ? task.getType().getName() : typeLabel;
    }
}
