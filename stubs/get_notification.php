<?php
// Stand-in for the institute's server, which can't be had here: PHP's built-in server runs this file
// as its router (php -S 127.0.0.1:8080 stubs/get_notification.php) and it answers the app's POST to
// /AndroidApp/PupilBookInstitute/get_notification.php from the SQLite file messages.db beside it.
// `numbers` is the SQL condition that the app builds from its stored mobile numbers.
$db = new PDO('sqlite:' . __DIR__ . '/messages.db');
$db->setAttribute(PDO::ATTR_ERRMODE, PDO::ERRMODE_EXCEPTION);
$db->exec('CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY, poston TEXT, numbers TEXT, message TEXT)');
$query = $db->prepare('SELECT id, poston, numbers, message FROM messages WHERE id > :last_id AND ' . $_POST['numbers']);
$query->execute([':last_id' => (int) $_POST['last_id']]);
header('Content-Type: application/json');
echo json_encode(['user_data' => $query->fetchAll(PDO::FETCH_ASSOC)]);
