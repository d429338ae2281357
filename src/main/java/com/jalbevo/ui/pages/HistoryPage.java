/*
 * Shows signing jobs in a table with file name, local date, a translated status and a download
 * button for completed jobs. loadJobs fetches the list through ApiClient on a new thread and hands
 * it to the table on the JavaFX thread. The constructor calls loadJobs once, and the refresh
 * button calls it again. buildTable's cell factories turn the status into coloured text, and
 * Downloads.saveAndOpen handles the download for completed rows.
 */
package com.jalbevo.ui.pages;

import com.jalbevo.api.ApiClient;
import com.jalbevo.model.Models;
import com.jalbevo.ui.Downloads;
import com.jalbevo.ui.Theme;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class HistoryPage extends VBox {

    private final ApiClient api;
    /**
     * The list behind this table is replaced as a whole on each successful load.
     */
    private final TableView<Models.SigningJob> table;

    public HistoryPage(ApiClient api) {
        this.api = api;
        setSpacing(0);
        setPadding(new Insets(32, 36, 32, 36));
        setStyle("-fx-background-color: " + Theme.bg + ";");

        Label title = new Label("İmzalama Geçmişi");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: " + Theme.title + ";");

        // Yenile butonu
        Button refreshBtn = new Button("↻ Yenile");
        refreshBtn.setStyle("-fx-background-color: " + Theme.card + "; -fx-border-color: " + Theme.border + "; "
            + "-fx-text-fill: " + Theme.text + "; -fx-border-radius: 8; -fx-background-radius: 8; "
            + "-fx-font-size: 13px; -fx-font-weight: bold; -fx-cursor: hand; -fx-padding: 7 14 7 14;");
        refreshBtn.setOnAction(e -> loadJobs());

        HBox header = new HBox(title, new Region(), refreshBtn);
        // The empty Region is the only growing child, so it pushes the refresh button to the right
        // edge.
        HBox.setHgrow(header.getChildren().get(1), Priority.ALWAYS);
        header.setAlignment(Pos.CENTER_LEFT);
        VBox.setMargin(header, new Insets(0, 0, 20, 0));

        // Tablo
        table = buildTable();
        // The table must be assigned before loadJobs runs below, because the worker's runLater
        // block writes to this field.
        VBox.setVgrow(table, Priority.ALWAYS);

        getChildren().addAll(header, table);

        // İlk yükleme
        loadJobs();
    }

    /**
     * Suppression covers the generic varargs call to getColumns().addAll.
     */
    @SuppressWarnings("unchecked")
    private TableView<Models.SigningJob> buildTable() {
        TableView<Models.SigningJob> tv = new TableView<>();
        // With the constrained policy, the columns share the table's width instead of adding a
        // horizontal scrollbar.
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<Models.SigningJob, String> colName = new TableColumn<>("Dosya Adı");
        colName.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().fileName()));
        colName.setStyle("-fx-font-weight: bold;");

        TableColumn<Models.SigningJob, String> colDate = new TableColumn<>("Tarih");
        colDate.setCellValueFactory(d -> {
            try {
                // parseBest tries OffsetDateTime first, then LocalDateTime, so timestamps with or
                // without an offset are both accepted.
                TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(d.getValue().createdAt(), OffsetDateTime::from, LocalDateTime::from);
                // An offset timestamp is shifted to the system default zone; one without an offset
                // is shown as it is, with no conversion.
                LocalDateTime dt = t instanceof OffsetDateTime o ? o.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() : (LocalDateTime) t;
                return new SimpleStringProperty(
                    dt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
            } catch (Exception e) {
                // Any parse failure shows the raw createdAt text instead of breaking the cell.
                return new SimpleStringProperty(d.getValue().createdAt());
            }
        });

        TableColumn<Models.SigningJob, String> colStatus = new TableColumn<>("Durum");
        colStatus.setCellValueFactory(d -> {
            String s = d.getValue().status();
            String label = switch (s) {
                case "Completed"   -> "Tamamlandı";
                case "Pending"     -> "Bekliyor";
                case "Processing"  -> "İşleniyor";
                case "Failed"      -> "Başarısız";
                // Statuses outside the four known values are shown untranslated.
                default            -> s;
            };
            return new SimpleStringProperty(label);
        });
        // Colours are chosen from the translated labels, so these cases must match the strings
        // above; "Başarısız" and any untranslated status fall to the red default.
        colStatus.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                if (empty || s == null) { setText(null); setStyle(""); return; }
                setText(s);
                String style = switch (s) {
                    case "Tamamlandı"  -> "-fx-text-fill: #16a34a; -fx-font-weight: bold;";
                    case "Bekliyor"    -> "-fx-text-fill: #a16207; -fx-font-weight: bold;";
                    case "İşleniyor"   -> "-fx-text-fill: #1d4ed8; -fx-font-weight: bold;";
                    default            -> "-fx-text-fill: #dc2626; -fx-font-weight: bold;";
                };
                setStyle(style);
            }
        });

        // A Void column carries no cell value; each cell finds its job from the row index.
        TableColumn<Models.SigningJob, Void> colAction = new TableColumn<>("İndir");
        colAction.setCellFactory(col -> new TableCell<>() {
            // One button per cell is reused, since cells are recycled as rows scroll.
            final Button btn = new Button("⬇ İndir");
            {
                btn.setStyle(
                    "-fx-background-color: #00C48C; -fx-text-fill: white; "
                    + "-fx-font-size: 12px; -fx-font-weight: bold; "
                    + "-fx-background-radius: 7; -fx-cursor: hand; -fx-padding: 4 12 4 12;");
                btn.setOnAction(e -> {
                    // The job is looked up at click time from the cell's current index, so a
                    // recycled cell acts on the row it currently shows.
                    Models.SigningJob job = getTableView().getItems().get(getIndex());
                    if ("Completed".equals(job.status())) {
                        Downloads.saveAndOpen(getScene().getWindow(), api,
                            api.downloadUrl(job.jobId()),
                            (job.fileName() != null ? job.fileName() : "imzali") + ".pdf",
                            err -> System.err.println("İndirme hatası: " + err));
                    }
                });
            }
            @Override protected void updateItem(Void v, boolean empty) {
                super.updateItem(v, empty);
                if (empty) { setGraphic(null); return; }
                Models.SigningJob job = getTableView().getItems().get(getIndex());
                // Rows that are not completed get a null graphic, so a recycled cell does not keep
                // a button from an earlier completed row.
                setGraphic("Completed".equals(job.status()) ? btn : null);
            }
        });

        tv.getColumns().addAll(colName, colDate, colStatus, colAction);
        return tv;
    }

    public void loadJobs() {
        // Each call starts its own thread and overlapping refreshes are not coordinated, so
        // whichever request finishes last sets the table.
        new Thread(() -> {
            try {
                List<Models.SigningJob> jobs = api.listJobs();
                // Resetting the placeholder to null clears an error message left by an earlier
                // failed load.
                Platform.runLater(() -> { table.setItems(FXCollections.observableArrayList(jobs)); table.setPlaceholder(null); });
            } catch (Exception e) {
                e.printStackTrace();
                // Liste eski kalmasın: tablo boşaltılır, hata tablonun yerinde gösterilir.
                Platform.runLater(() -> { table.getItems().clear(); table.setPlaceholder(new Label("Geçmiş yüklenemedi: " + e.getMessage())); });
            }
        }).start();
    }

}
