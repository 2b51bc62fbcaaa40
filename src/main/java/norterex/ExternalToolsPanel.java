/*
 * Builds the settings panel that lists external tools in a table and lets the user add and edit
 * them through a dialog. createControl fills a table model from the registry and wires a
 * ListEditor that calls back into this class through addItem and editItem. It then lays out a
 * label, the table and the editor's buttons. createControl must run before getModel, applyFilter
 * or saveTo, since it creates the model and editor those use. saveTo writes the table's current
 * items to the given registry.
 */
package norterex;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ExternalToolsPanel implements ToolsPanelDelegate {

  private final ExternalToolRegistry toolRegistry;
  private final DialogParent parentContext;
  private final int layoutHint;
  private final boolean readOnly;
  private final List extraActions;
  private TableModel toolTable;
  private ListEditor toolListEditor;
  private TableView toolTableView;


  public ExternalToolsPanel( @NotNull ExternalToolRegistry toolRegistry,
                             @NotNull DialogParent parentContext,
                             int layoutHint,
                             boolean readOnly,
                             List extraActions )
  {
    this.toolRegistry = toolRegistry;
    this.parentContext = parentContext;
    this.layoutHint = layoutHint;
    this.readOnly = readOnly;
    this.extraActions = extraActions;
  }


  /**
   * Returns the table model's item list, which the ListEditor edits.
   */
  @Override
  public ItemList getModel() {
    return toolTable.getItems();
  }

  /**
   * Each call opens a new dialog. The add dialog differs from the edit one only in its key, title
   * and icon, and in handing over a consumer rather than a change handler.
   */
  public void addTool( ExternalTool tool, Consumer consumer ) {
    new ToolEditDialog(
      "scFileComparatorAdd",
      "Add external diff tool",
      DialogIcons.getAddIcon(),
      extraActions,
      readOnly,
      parentContext
    ).openForAdd( tool, consumer );
  }

  public void editTool( ExternalTool tool, Runnable changeHandler ) {
    new ToolEditDialog(
      "scFileComparatorEdit",
      "Edit external diff tool",
      DialogIcons.getEditIcon(),
      extraActions,
      readOnly,
      parentContext
    ).openForEdit( tool, changeHandler );
  }

  public Control createControl( Composite composite ) {
    Composite panel = Panels.create( composite );
    GridBuilder toolbar;
    toolTableView = createTableView( panel );
    toolTableView.setPreferredSize( new Point( 180, 120 ) );
    Control table = toolTableView.getControl( );

    toolTable = new TableModel( toolTableView );
    List tools = toolRegistry.getTools( );
    // The registry only hands out a read-only view, so edits go through the table's ItemList and
    // reach the registry only through saveTo.
    toolTable.setItems( new ItemList( tools ) );
    toolTableView.refresh( );

    toolListEditor = new ListEditor( toolTable, this );
    toolListEditor.initialize( );
    toolbar = toolListEditor.createButtons( Collections.emptyList( ), panel );

    // Three columns: the table fills the first, a spacing column separates it from the buttons in
    // the third, and the label above spans all three.
    GridBuilder toolTableLayout = GridBuilder.create( panel );
    toolTableLayout.addFillColumn( );
    toolTableLayout.addSpacingColumn( );
    toolTableLayout.addColumn( );
    toolTableLayout.addSpanning( LabelFactory.createLabel( ToolStrings.getToolsLabel(),
                                    UiStyles.getInstance().getLabelStyle(),
                                    layoutHint,
                                    panel ),
                              toolTableLayout.fillHorizontal(),
                              0,
                              1,
                              3 );
    toolTableLayout.addFillRow( );
    toolTableLayout.add( table, toolTableLayout.fillBoth( ), 0 );
    toolTableLayout.add( toolbar, toolTableLayout.alignTop(), 2 );
    return panel;
  }

  public void applyFilter( ItemFilter filter ) {
    toolListEditor.setFilter( filter );
  }

  /**
   * Writes to the registry passed in, which need not be the one the panel was built from. setTools
   * also stores the list in the setting.
   */
  public void saveTo( ExternalToolRegistry toolRegistry ) {
    toolRegistry.setTools( toolTable.getItems() );
  }

  private TableView createTableView( Composite composite ) {
    TableView tableView = new TableView( false, composite );
    tableView.addColumn( new ToolNameColumn( this, ToolStrings.getNameColumnTitle() ) );
    tableView.addColumn( new ToolLabelRenderer( composite ) );
    tableView.addColumn( new ToolPathColumn( this, ToolColumnTitles.getPathTitle() ) );
    return tableView;
  }

  /**
   * Called back by the ListEditor; the cast requires every table item to be an ExternalTool.
   */
  @Override
  public void editItem( Object object, Runnable changeHandler ) {
    editTool( ( ExternalTool )object, changeHandler );
  }

  @Override
  public void addItem( Object object, Consumer consumer ) {
    addTool( ( ExternalTool )object, consumer );
  }
}
