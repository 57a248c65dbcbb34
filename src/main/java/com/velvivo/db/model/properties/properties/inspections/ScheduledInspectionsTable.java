package com.velvivo.db.model.properties.properties.inspections;

/**
 * A scheduled inspection together with one of its InspectionDatesTable dates. Only the type of
 * InspectionFragment's mScheduledInspectionsTable field, which nothing reads; it has no table and
 * no URI.
 */
public class ScheduledInspectionsTable {
}
