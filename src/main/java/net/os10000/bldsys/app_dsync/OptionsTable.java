/*
 * Shows a string table in a scroll pane with a row header of labels. Dragging a label within the
 * header reorders rows, and dropping a label on a separate trash label deletes its row.
 * RowHeaderModel keeps its label Vector and the DefaultTableModel in step: each delete, add and
 * move changes both at the same index. The label text is the drag payload, so each drop handler
 * finds its row with find. Other classes reach the edited data through the public rhm field.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

	class OptionsTable extends JScrollPane {
		
		/**
		 * Set by the constructor; callers read rhm.dtm to get the current rows in their current
		 * order.
		 */
		public RowHeaderModel rhm;
		
		public class RowHeaderModel extends AbstractListModel {
			/**
			 * One label per table row, in row order. Each label is a decimal integer string, which
			 * add_row relies on when it parses them. Labels start as "0" to "n-1" and stay
			 * distinct, because add_row always picks a value above every existing one.
			 */
			Vector labels;
			public DefaultTableModel dtm;
			
			public RowHeaderModel(DefaultTableModel dtm) {
				this.dtm = dtm;
				labels = new Vector();
				int n = dtm.getRowCount();
				for (int i = 0; i < n; i++) {
					labels.add(Integer.toString(i));
				}
			}

			public int getSize() {
				return labels.size();
			}

			public Object getElementAt(int index) {
				return labels.get(index);
			}

			/**
			 * Linear search by exact string equality; returns the index of the match or -1.
			 * Because labels are distinct, at most one index can match.
			 */
			public int find(String s) {
				int n = labels.size();
				for (int i = 0; i < n; i++) {
					String r = (String) labels.get(i);
					if (r.compareTo(s) == 0) return i;
				}
				return -1;
			}

			/**
			 * Removes the label and then the table row at the same index, so idx must be a valid
			 * row.
			 */
			public void delete_row(int idx) {
				labels.remove(idx);
				fireContentsChanged(this,idx,labels.size()+1);
				dtm.removeRow(idx);
			}

			public void add_row(String[] row) {
                // The new label is one more than the largest existing one: labels "0","2","1" give
                // "3", and with no labels max stays -1, so the first label is "0".
                int max = -1;
                int ll = labels.size();
                for (int i = 0; i < ll; i++) {
                    int x = Integer.parseInt((String) labels.get(i));
                    if (x > max) max = x;
                }
				labels.add(Integer.toString(max+1));
				fireContentsChanged(this,0,labels.size()+1);
				dtm.addRow(row);
			}

			/**
			 * Moves one entry from src to dst and shifts the entries between them one step toward
			 * src. For example, src=1 and dst=3 on [a,b,c,d] gives [a,c,d,b]. When src > dst, the
			 * step becomes -1 and l/h are swapped so the change event still spans low to high. If
			 * src equals dst, the loop does not run.
			 */
			public void moveToIndex(int src,int dst) {
				int e = 1;
				int l = src;
				int h = dst;
				if (src > dst) {
					e = -e;
					l = dst;
					h = src;
				}
				Object tmp = labels.get(src);
				for (int i = src; i != dst; i+=e) {
					labels.set(i,labels.get(i+e));
				}
				labels.set(dst,tmp);
				fireContentsChanged(this,l,h);
				// Applies the same single-row move to the table data, so labels and rows keep the
				// same order.
				dtm.moveRow(src,src,dst);
			}
		}

		/**
		 * values supplies one array per table row, with columns named by headers.
		 */
		public OptionsTable(String[] headers, String[][] values) {
			DefaultTableModel dtm = new DefaultTableModel(
					values, headers);
            JTable table = new JTable(dtm);
			setViewportView(table);

            rhm =  new RowHeaderModel(dtm);

            // A label list on rhm that is both the drag source and the drop target, so labels can
            // only be moved within the header itself.
            class RowHeader extends JList implements DropTargetListener,DragSourceListener,DragGestureListener {
                DragSource dragSource = null;
                DropTarget dropTarget = null;

                public RowHeader(RowHeaderModel rhm) {
                    super(rhm);

			        dragSource = new DragSource();
			        dragSource.createDefaultDragGestureRecognizer(this,
							DnDConstants.ACTION_MOVE,this);

			        dropTarget = new DropTarget(this,this);
			        dropTarget.setActive(true);
                }

			    public void dragExit(DropTargetEvent dte) {}
			    public void dragEnter(DropTargetDragEvent dtde) {}
			    public void dragOver(DropTargetDragEvent dtde) {}
			    public void dropActionChanged(DropTargetDragEvent dtde) {}

			    /**
			     * The dropped string is taken as a label. The target index comes from the drop
			     * point through locationToIndex. Text that matches no label moves nothing, but the
			     * drop still completes.
			     */
			    public void drop(DropTargetDropEvent dtde) {
				    try {
					    Transferable tr = dtde.getTransferable();
					    if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						    dtde.acceptDrop(DnDConstants.ACTION_MOVE);
						    String s = (String)tr.getTransferData(DataFlavor.stringFlavor);
						    int index = locationToIndex(dtde.getLocation());

						    RowHeaderModel rhm = (RowHeaderModel)getModel();
						    int old = rhm.find(s);
						    if (old > -1) rhm.moveToIndex(old,index);
						    dtde.getDropTargetContext().dropComplete(true);
					    } else {
						    dtde.rejectDrop();
					    }
				    } catch (IOException io) {
					    io.printStackTrace();
					    System.err.println("Exception"+io.getMessage());
					    dtde.rejectDrop();
				    } catch (UnsupportedFlavorException ufe) {
					    ufe.printStackTrace();
					    System.err.println("Exception"+ufe.getMessage());
					    dtde.rejectDrop();
				    } 
			    }

			    /**
			     * The drag payload is the label of the row under the drag origin, wrapped in a
			     * StringSelection so that both drop handlers can read it as stringFlavor.
			     */
			    public void dragGestureRecognized(DragGestureEvent dge) {
				    int index = locationToIndex(dge.getDragOrigin());
				    RowHeaderModel rhm = (RowHeaderModel)getModel();
				    String val = (String)rhm.getElementAt(index);

				    StringSelection text = new StringSelection(val);

				    DragSource ds = dge.getDragSource();

				    ds.startDrag(dge,DragSource.DefaultMoveDrop,text,this);
			     }

			    public void dragExit(DragSourceEvent dse) {}
			    public void dragEnter(DragSourceDragEvent dsde) {}
			    public void dragOver(DragSourceDragEvent dsde) {}
			    public void dropActionChanged(DragSourceDragEvent dsde) {}

			    public void dragDropEnd(DragSourceDropEvent dsde) {}
            }

            RowHeader rowHeader = new RowHeader(rhm);

            rowHeader.setFixedCellWidth(50);
            // Makes the header cell height match the table row height so each label lines up with
            // its row.
            rowHeader.setFixedCellHeight(table.getRowHeight()
			                + table.getRowMargin()
			                + table.getIntercellSpacing().height-2);

            // Draws each label with the look-and-feel colours, border and font of a table header.
            class RowHeaderRenderer extends JLabel implements ListCellRenderer {
                RowHeaderRenderer() {
			        setOpaque(true);
			        setHorizontalAlignment(CENTER);
			        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			        setForeground(UIManager.getColor("TableHeader.foreground"));
			        setBackground(UIManager.getColor("TableHeader.background"));
			        setFont(UIManager.getFont("TableHeader.font"));
                }

                public Component getListCellRendererComponent(
				        JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			        setText(value.toString());
			        return this;
                }
            }

            rowHeader.setCellRenderer(new RowHeaderRenderer());
            rowHeader.setBackground(UIManager.getColor("TableHeader.background"));
            setRowHeaderView(rowHeader);
		}

		/**
		 * Deletes the row that carries label s; an unknown label is ignored.
		 */
		public void delete_row(String s) {
			int idx = rhm.find(s);
			if (idx > -1) rhm.delete_row(idx);
		}

		public void add_row(String[] row) {
			rhm.add_row(row);
		}

		/**
		 * Drop-only target. A dropped row label deletes that row in ot.
		 */
		class Trash extends JLabel implements DropTargetListener {
			private static final String fn = "net/os10000/bldsys/"+
				"app_dsync/data/trashcan.png";
			DropTarget dropTarget = null;
			private OptionsTable ot;

			public Trash(OptionsTable ot) {
			    // Loads the icon as a resource through the system class loader.
			    super(new ImageIcon(ClassLoader.getSystemResource(fn)));
				this.ot = ot;

			    dropTarget = new DropTarget(this,this);
			    dropTarget.setActive(true);
			}

			//we don't support dragging from this target.
			public void dragExit(DropTargetEvent dte) {}
			public void dropActionChanged(DropTargetDragEvent dtde) {}
			public void dragEnter(DropTargetDragEvent dtde) {}
			public void dragOver(DropTargetDragEvent dtde) {}

			public void drop(DropTargetDropEvent dtde) {
				try {
					Transferable tr = dtde.getTransferable();
					if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						dtde.acceptDrop(DnDConstants.ACTION_MOVE);
						String s = (String)tr.getTransferData(
								DataFlavor.stringFlavor);
						ot.delete_row(s);
						dtde.getDropTargetContext().dropComplete(true);
					} else {
						dtde.rejectDrop();
					}
				} catch (IOException io) {
					io.printStackTrace();
					System.err.println("Exception"+io.getMessage());
					dtde.rejectDrop();
				} catch (UnsupportedFlavorException ufe) {
					ufe.printStackTrace();
					System.err.println("Exception"+ufe.getMessage());
					dtde.rejectDrop();
				} 
			}
		}

		/**
		 * Each call creates a new Trash bound to this table.
		 */
		public JLabel trashcan() {
			return new Trash(this);
		}
	}
